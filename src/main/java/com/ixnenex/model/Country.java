package com.ixnenex.model;

public class Country {

    private String code;
    private String name;
    private String dialCode;

    public Country() {
    }

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public void setName(String name) {
        this.name = name;
    }

}
