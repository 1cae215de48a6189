package org.norrira.activities;

/**
 * Holds account, server, domain and password. The fields are public, so direct access and the
 * getters and setters are interchangeable.
 */
public class Credentials {
    public String account;
    public String server;
    public  String domain;
    public String password;

    /**
     * Leaves every field null.
     */
    public Credentials(){}

    public String getServer(){return server;}

    public String getPassword(){
        return password;
    }

    public String getAccount(){
        return account;
    }

    public String getDomain(){return domain;}

    public Credentials(String account, String server, String domain, String password){
        this.account=account;
        this.server=server;
        this.domain=domain;
        this.password=password;
    }

    public void setServer(String server){this.server=server;}

    public void setPassword(String password){
        this.password=password;
    }

    public void setAccount(String account){
        this.account=account;
    }
    public void setDomain(String domain){
        this.domain=domain;
    }
}
