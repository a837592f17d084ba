/*
 * Maps a row of the users table: login, password, email, an active flag, an attempt counter, the
 * password date, a must-change flag and the set of roles. Roles load eagerly through the
 * users_roles join table, so hasRole can be answered without an open session.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String login;
    private String password;
    private String email;
    private int active;
    private int attempt;
    /**
     * Set to the current time whenever the object is constructed, including when JPA creates it
     * before overwriting the field from the column.
     */
    private Timestamp pswdDate = new Timestamp(System.currentTimeMillis());
    private boolean pswdNeedChange;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "users_roles", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    /**
     * Exact, case-sensitive name match; returns false when roles is null or empty, and a null
     * roleName throws NullPointerException once at least one role is present.
     */
    public boolean hasRole(String roleName) {
        return roles != null && roles.stream().anyMatch(r -> roleName.equals(r.getName()));
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public int getActive() { return active; }
    public void setActive(int active) { this.active = active; }
    public int getAttempt() { return attempt; }
    public void setAttempt(int attempt) { this.attempt = attempt; }
    public Timestamp getPswdDate() { return pswdDate; }
    public void setPswdDate(Timestamp pswdDate) { this.pswdDate = pswdDate; }
    public boolean isPswdNeedChange() { return pswdNeedChange; }
    public void setPswdNeedChange(boolean pswdNeedChange) { this.pswdNeedChange = pswdNeedChange; }
    public Set<Role> getRoles() { return roles; }
    public void setRoles(Set<Role> roles) { this.roles = roles; }
}
