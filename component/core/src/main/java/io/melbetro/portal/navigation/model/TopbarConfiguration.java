package io.melbetro.portal.navigation.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The top bar of the portal: the ids of the applications that it shows, in their order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopbarConfiguration {

  /**
   * The ids in display order; null when built with the no-argument constructor.
   */
  private List<String> applications;

}
