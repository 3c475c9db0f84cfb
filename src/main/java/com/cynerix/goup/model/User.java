package com.cynerix.goup.model;

/**
 * The watch's user; userID keys the rows of settings, calibration, runs and records in goUp.sqlite.
 */
public class User {
    public enum Gender {
        FEMALE, MALE
    }

    public int userID;
    public String name = "";
    public Gender gender = Gender.MALE;
    /** Age as the watch reports it. */
    public int deviceAge;
    /** Height and weight as the watch keeps them, in cm and kg unless the settings say inch or lb. */
    public int height;
    public int weight;

    public User() {
    }

    public User(int userID, String name, Gender gender, int deviceAge, int height, int weight) {
        this.userID = userID;
        this.name = name;
        this.gender = gender;
        this.deviceAge = deviceAge;
        this.height = height;
        this.weight = weight;
    }
}
