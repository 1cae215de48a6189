// Stand-in for the country code picker's Country: a region's name code, calling code and display name.
package com.rilixtech;

public class Country {
    private final String nameCode;
    private final String phoneCode;
    final String name;

    public Country(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getNameCode() {
        return nameCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    @Override
    public String toString() {
        return name + " (+" + phoneCode + ")";
    }
}
