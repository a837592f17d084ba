/*
 * Maps a row of the log_table table: the acting user, the action, an outcome flag, the time, the
 * message, a signed form of the message, its signature and an exported flag, with plain accessors
 * and no logic.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

@Entity
@Table(name = "log_table")
public class LogTableEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Joined through user_id; JPA loads a many-to-one eagerly by default, so the User arrives with
     * the row.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Saved as the constant name such as LOGIN, so renaming a LogAction constant orphans existing
     * rows while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private LogAction action;

    /**
     * Boxed, so success can be null as well as true or false.
     */
    private Boolean success;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dated;

    private String message;
    private String signMessage;
    private String signature;
    /**
     * Primitive, so it is false on a new entity until set.
     */
    private boolean exported;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public LogAction getAction() { return action; }
    public void setAction(LogAction action) { this.action = action; }
    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public Date getDated() { return dated; }
    public void setDated(Date dated) { this.dated = dated; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getSignMessage() { return signMessage; }
    public void setSignMessage(String signMessage) { this.signMessage = signMessage; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public boolean isExported() { return exported; }
    public void setExported(boolean exported) { this.exported = exported; }
}
