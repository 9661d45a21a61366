package org.welvelix.social.core.jpa.storage.entity;

import java.time.Instant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored activity: its title, the time it was posted, and the time its publication is scheduled at while it waits
 * for it.
 */
@Entity(name = "SocActivityEntity")
@Table(name = "SOC_ACTIVITIES")
@Getter
@Setter
public class ActivityEntity {

  /**
   * The database assigns the id on insert, so it is null until then.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ACTIVITY_ID")
  private Long    id;

  @Column(name = "TITLE")
  private String  title;

  @Column(name = "POSTED")
  private Instant posted;

  /**
   * Holds the scheduled time while the activity waits for its publication. Posted holds when it
   * went out.
   */
  @Column(name = "PUBLICATION_DATE")
  private Instant publicationDate;

}
