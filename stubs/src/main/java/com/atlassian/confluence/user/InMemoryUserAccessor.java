// Stand-in for the host's (Confluence's) API: in-memory UserAccessor.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the users by name and the names of the administrators. */
public class InMemoryUserAccessor implements UserAccessor {

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Set<String> administrators = ConcurrentHashMap.newKeySet();

    public User addUser(String name, String fullName, String email, boolean administrator) {
        User user = new SimpleUser(name, fullName, email);
        users.put(name, user);
        if (administrator) {
            administrators.add(name);
        }
        return user;
    }

    @Override
    public User getUser(String name) {
        return name != null ? users.get(name) : null;
    }

    @Override
    public User getUserIfAvailable(String name) {
        return getUser(name);
    }

    @Override
    public boolean isSuperUser(User user) {
        return user != null && administrators.contains(user.getName());
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        // The user argument is ignored, and each call gives new preferences with the server's time
        // zone; the host's accessor gives the preferences stored for that user.
        return new ConfluenceUserPreferences();
    }

    private static class SimpleUser implements User {

        private final String name;
        private final String fullName;
        private final String email;

        SimpleUser(String name, String fullName, String email) {
            this.name = name;
            this.fullName = fullName;
            this.email = email;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}
