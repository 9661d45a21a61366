/*
 * Stand-in for the platform's PicketLink IDM service: only the members that the social module calls.
 */
package org.welvelix.services.organization.idm;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.picketlink.idm.api.Attribute;
import org.picketlink.idm.api.AttributesManager;
import org.picketlink.idm.api.IdentitySession;
import org.picketlink.idm.api.PersistenceManager;
import org.picketlink.idm.api.User;

import org.welvelix.services.organization.OrganizationService;

/**
 * The PicketLink IDM session of {@link PicketLinkIDMOrganizationServiceImpl}: the IDM interfaces over the same
 * tables, in the transaction of the request under way. Only the members that the social module calls answer;
 * the others refuse with {@link UnsupportedOperationException}.
 */
public class PicketLinkIDMService {

  private final PicketLinkIDMOrganizationServiceImpl store;

  public PicketLinkIDMService(OrganizationService organizationService) {
    this.store = (PicketLinkIDMOrganizationServiceImpl) organizationService;
  }

  public IdentitySession getIdentitySession() {
    AttributesManager attributes = answering(AttributesManager.class,
                                             Map.of("updateAttributes[String, Attribute[]]", this::updateAttributes,
                                                    "updatePassword[User, String]", this::updatePassword));
    PersistenceManager persistence = answering(PersistenceManager.class, Map.of("findUser[String]", this::findUser));
    return answering(IdentitySession.class,
                     Map.of("getAttributesManager[]", args -> attributes,
                            "getPersistenceManager[]", args -> persistence));
  }

  private Object updateAttributes(Object[] args) throws SQLException {
    for (Attribute attribute : (Attribute[]) args[1]) {
      store.setAttribute((String) args[0], attribute.getName(), String.valueOf(attribute.getValue()));
    }
    return null;
  }

  private Object updatePassword(Object[] args) throws SQLException {
    ((UserDAOImpl) store.getUserHandler()).updatePassword(((User) args[0]).getId(), (String) args[1]);
    return null;
  }

  /**
   * @return the IDM user of this name, whose id is the name; null when the store has none
   */
  private Object findUser(Object[] args) throws Exception { // NOSONAR
    String userName = (String) args[0];
    return store.getUserHandler().findUserByName(userName) == null ? null
                                                                   : answering(User.class,
                                                                               Map.of("getId[]", none -> userName));
  }

  /**
   * @return an implementation of the interface whose methods, named with the simple names of their parameter
   *         types, give the answers of the map
   */
  private static <T> T answering(Class<T> type, Map<String, Answer> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String signature = method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).toList();
      Answer answer = answers.get(signature);
      if (answer == null) {
        throw new UnsupportedOperationException(type.getSimpleName() + "." + signature);
      }
      return answer.answer(args);
    }));
  }

  /** The answer of a method to its arguments. */
  private interface Answer {
    Object answer(Object[] args) throws Exception; // NOSONAR
  }

}
