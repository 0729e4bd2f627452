/*
 * Holds a user profile that Gson fills from JSON keys such as id, email, education and
 * member_type. The getters turn missing values into empty strings or default enum values.
 * Education is a list of typed school records, and the high-school getter and setter both act on
 * the first entry typed "High School", so the getter reads back what the setter wrote. Member type
 * and grade get NORMAL and NONE stored in them the first time they are read as null.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.britedor.learningmaterial.Constants;
import com.britedor.learningmaterial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserModel {
    private boolean isFacebookLogin = false;
    private boolean isGoogleLogin = false;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("locale")
    private String locale;
    @Expose
    @SerializedName("birthday")
    private String birthday;
    @Expose
    @SerializedName("location")
    private Location location;
    @Expose
    @SerializedName("hometown")
    private Hometown hometown;
    @Expose
    @SerializedName("education")
    private ArrayList<Education> education;

    /**
     * Mapped to the member_type key as a Constants enum; it may stay null until getMemberType or
     * getApiMemberType stores NORMAL in it.
     */
    @Expose
    @SerializedName("member_type")
    private Constants.MemberType mMemberType;

    @Expose
    @SerializedName("member_grade")
    private Constants.MEMBER_GRADE mMemberGrade;

    private String mGrade;

    @Expose
    private String google_id = "";

    @Expose
    private String mProfilePicURL = "";

    public UserModel() {
    }

    /**
     * Returns "" when the list is null, empty or has no high-school entry. Each entry's type must
     * be non-null, because equals is called on it.
     */
    public String getHighSchoolName() {
        if (education == null) {
            return "";
        }

        String schoolName = "";

        for (int i = 0; i < education.size(); i++) {
            if (education.get(i).type.equals("High School")) {
                schoolName = education.get(i).school.name;
                break;
            }
        }
        return schoolName;
    }


    /**
     * Renames the school of the first "High School" entry in place, or else appends a new entry
     * whose school id is the list size at that moment. For example, with two other entries already
     * present, the new school gets id "2". A null list is replaced by a new list holding one entry
     * with id "0".
     */
    public void setHighSchoolName(String schoolName) {
        int schoolIndex = 0;
        if (education != null) {
            boolean isSetHighSchoolAlready = false;
            for (Education educations : education) {
                if (educations.type.equals("High School")) {
                    educations.setSchoolName(schoolName);
                    isSetHighSchoolAlready = true;
                    break;
                }
            }

            if (!isSetHighSchoolAlready) {
                schoolIndex = education.size();
                // This local shadows the field, so the add below must go through this.education.
                Education education = new Education()
                        .addSchool(new School(String.valueOf(schoolIndex), schoolName),
                                "High School");
                try {
                    this.education.add(education);
                } catch (Exception e) {
                }
            }
        } else {
            education = new ArrayList<>();
            education.add(new Education()
                    .addSchool(new School("0", schoolName),
                            "High School"));
        }
    }

    public String getId() {
        if (id == null) {
            return "";
        }

        return id;
    }

    public String getName() {
        if (name == null) {
            return "";
        }

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        if (gender == null) {
            return "";
        }

        return gender;
    }

    public String getEmail() {
        if (email == null) {
            return "";
        }

        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Converts day/month/year to year-month-day, so "25/12/2001" becomes "2001-12-25". Text that
     * fails to parse is returned unchanged; for example, "1990-05-20" fails at the first slash.
     */
    public String getBirthday() {
        if (birthday == null) {
            return "";
        }

        Date birthdayDate;
        SimpleDateFormat dateFormat;
        String formatDate;
        try {
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            birthdayDate = dateFormat.parse(birthday);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            formatDate = dateFormat.format(birthdayDate);
        } catch (Exception e) {
            return birthday;
        }

        return formatDate;
    }

    /**
     * Stores the NORMAL default in the field, so later reads and getApiMemberType see the same
     * value.
     */
    public Constants.MemberType getMemberType() {
        if (mMemberType == null) {
            mMemberType = Constants.MemberType.NORMAL;
        }

        return mMemberType;
    }

    public String getApiMemberType() {
        if (mMemberType == null) {
            mMemberType = Constants.MemberType.NORMAL;
        }

        return mMemberType.getValue();
    }

    public void setMemberType(Constants.MemberType memberType) {
        this.mMemberType = memberType;
    }

    /**
     * Maps a checked radio-button id to a member type; any other id leaves the current type as it
     * is.
     */
    public void setMemberType(int checkId) {
        switch (checkId) {
            case R.id.rbtnVHS:
                mMemberType = Constants.MemberType.VHS;
                break;
            case R.id.rbtnHS:
                mMemberType = Constants.MemberType.HS;
                break;
            case R.id.rbtnOthers:
                mMemberType = Constants.MemberType.NORMAL;
                break;
        }
    }

    public Constants.MEMBER_GRADE getMemberGrade() {
        if (mMemberGrade == null) {
            mMemberGrade = Constants.MEMBER_GRADE.NONE;
        }

        return mMemberGrade;
    }

    public String getApiMemberGrade() {
        if (mMemberGrade == null) {
            mMemberGrade = Constants.MEMBER_GRADE.NONE;
        }

        return mMemberGrade.toString();
    }

    /**
     * A null argument is ignored, so once a grade is set, this method can't clear it back to null.
     */
    public void setMemberGrade(Constants.MEMBER_GRADE memberGrade) {
        if (memberGrade != null) {
            this.mMemberGrade = memberGrade;
        }
    }

    /**
     * The nested name may itself be null; only a missing location object yields "".
     */
    public String getLocation() {
        if (location != null) {
            return location.name;
        }

        return "";
    }

    public String getGrade() {
        if (mGrade == null) {
            return "";
        }

        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }

    public String getGoogleId() {
        return this.google_id;
    }

    /**
     * Sets the Google-login flag even when the id passed is empty or null. Gson writes google_id
     * straight into the field without calling this setter, so deserializing an id does not set the
     * flag.
     */
    public void setGoogleId(String google_id) {
        this.isGoogleLogin = true;
        this.google_id = google_id;
    }

    public boolean isGoogleLogin() {
        return isGoogleLogin;
    }

    public String getProfilePicURL() {
        return this.mProfilePicURL;
    }

    public void setProfileURL(String profileURL) {
        this.mProfilePicURL = profileURL;
    }

    class Location {
        @Expose public String id;
        @Expose public String name;
    }

    class Hometown {
        @Expose public String id;
        @Expose public String name;
    }

    /**
     * Pairs one school with a type string; addSchool sets both and returns this, so it can be
     * chained after the constructor.
     */
    class Education {
        @Expose public School school;
        @Expose public String type;

        public Education addSchool(School school, String edType) {
            this.school = school;
            this.type = edType;
            return this;
        }

        public void setSchoolName(String schoolName) {
            this.school.name = schoolName;
        }
    }

    class School {
        @Expose public String id;
        @Expose public String name;

        public School(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
