/*
 * Carries one person's first and last name, phone, email, nickname and a verified flag as a
 * CoreResult. Every value is set once in the constructor and only read back through getters, since
 * there are no setters.
 */
package app.event;

public class PersonInfo extends CoreResult {
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String nickname;
    private boolean verified;

    /**
     * All five strings are adjacent parameters, so swapping two at a call site still compiles;
     * keep the order firstName, lastName, phone, email, nickname.
     */
    public PersonInfo(String firstName, String lastName, String phone, String email, String nickname, boolean verified) {
        super();
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.nickname = nickname;
        this.verified = verified;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getEmail() {
        return this.email;
    }

    public String getNickname() {
        return this.nickname;
    }

    public boolean isVerified() {
        return this.verified;
    }
}
