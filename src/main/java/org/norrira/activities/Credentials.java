package org.norrira.activities;

/**
 * One call-history entry: the name, the call time (epoch milliseconds as text), the number and
 * the photo URI. The fields are public, so direct access and the
 * getters and setters are interchangeable.
 */
public class Credentials {
    public String name;
    public String dateAndTime;
    public  String number;
    public String url;

    /**
     * Leaves every field null.
     */
    public Credentials(){}

    public String getDateAndTime(){return dateAndTime;}

    public String getUrl(){
        return url;
    }

    public String getName(){
        return name;
    }

    public String getNumber(){return number;}

    public Credentials(String name, String dateAndTime, String number, String url){
        this.name=name;
        this.dateAndTime=dateAndTime;
        this.number=number;
        this.url=url;
    }

    public void setDateAndTime(String dateAndTime){this.dateAndTime=dateAndTime;}

    public void setUrl(String url){
        this.url=url;
    }

    public void setName(String name){
        this.name=name;
    }
    public void setNumber(String number){
        this.number=number;
    }
}
