package io.melbetro.social.identity.permission.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A membership of a user's identity in a group, as its permissions are read: the type of the membership, and
 * whether it comes from a parent group.
 */
@Entity(name = "SocUserPermissionEntity")
@Table(name = "SOC_USER_PERMISSIONS")
@Getter
@Setter
public class UserPermissionEntity {

  // From a sequence, so that a new row is sent at the flush and not at the persist
  @Id
  @SequenceGenerator(name = "SEQ_SOC_USER_PERMISSIONS_ID", sequenceName = "SEQ_SOC_USER_PERMISSIONS_ID",
                     allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_SOC_USER_PERMISSIONS_ID")
  @Column(name = "ID")
  private Long    id;

  @Column(name = "IDENTITY_ID", nullable = false)
  private Long    identityId;

  /**
   * UserPermissionService reads the groups by this column, not by the identity id.
   */
  @Column(name = "USER_NAME", nullable = false)
  private String  userName;

  /**
   * Group ids longer than 200 characters do not fit this column.
   */
  @Column(name = "GROUP_ID", nullable = false, length = 200)
  private String  groupId;

  @Column(name = "MEMBERSHIP_TYPE", nullable = false)
  private String  membershipType;

  /**
   * True when the membership comes from a parent group rather than the group itself.
   */
  @Column(name = "INHERITED", nullable = false)
  private boolean inherited;

}
