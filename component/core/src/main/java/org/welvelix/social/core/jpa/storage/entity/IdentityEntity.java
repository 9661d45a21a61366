/*
 * Maps an identity to SOC_IDENTITIES, keyed by a database-generated id and unique by provider and
 * remote id. Its profile properties are name-value rows in a side table that load with it.
 * IdentityDAO looks identities up by either key and pages a provider's ids in ascending order.
 */
package org.welvelix.social.core.jpa.storage.entity;

import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored identity, one a remote id of a provider, with the properties of its profile.
 */
@Entity(name = "SocIdentityEntity")
@Table(name = "SOC_IDENTITIES", uniqueConstraints = @UniqueConstraint(columnNames = { "PROVIDER_ID", "REMOTE_ID" }))
@Getter
@Setter
public class IdentityEntity {

  // Null until the row is inserted, when the database assigns it.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "IDENTITY_ID")
  private Long                id;

  // Unique together with the remote id, so a second identity with the same pair fails on insert,
  // and a lookup by the pair matches at most one row.
  @Column(name = "PROVIDER_ID", nullable = false)
  private String              providerId;

  @Column(name = "REMOTE_ID", nullable = false)
  private String              remoteId;

  // A new entity starts enabled and not deleted.
  @Column(name = "ENABLED", nullable = false)
  private boolean             enabled = true;

  @Column(name = "DELETED", nullable = false)
  private boolean             deleted;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_IDENTITY_PROPERTIES", joinColumns = @JoinColumn(name = "IDENTITY_ID"))
  @MapKeyColumn(name = "NAME")
  @Column(name = "PROPERTY_VALUE", length = ProfilePropertyValueUtil.MAX_STORED_LENGTH)
  private Map<String, String> properties = new HashMap<>();

}
