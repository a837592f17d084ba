/*
 * Maps a row of the password_history table: one stored password value for a user, linked through
 * user_id, with the time it was recorded.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "password_history")
public class PasswordHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many rows can point at the same User, one per recorded password.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    private String password;
    /**
     * Has no default, so it is null until set.
     */
    private Timestamp createDate;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Timestamp getCreateDate() { return createDate; }
    public void setCreateDate(Timestamp createDate) { this.createDate = createDate; }
}
