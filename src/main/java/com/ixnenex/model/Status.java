package com.ixnenex.model;

public class Status {

    private Long id;
    private String type;
    private String status;

    public Status() {
    }

    public Status(Long id) {
        this.id = id;
    }

    public Status(Long id, String type, String status) {
        this.id = id;
        this.type = type;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

}
