/*
 * Groups catalog entries into one list per catalog type, readable by getter or by key through get.
 * toArray turns one such list into display names. Before reading each name it hands the entry this
 * model's activity, so CatalogModel.getName can look up localized strings; setActivity must
 * therefore be called before toArray when entries carry codes. Every list starts empty, so getters
 * return non-null lists unless a list is set to null.
 */
package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obroria.jelly.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CatalogListModel extends BaseModel {
    /**
     * Field names match the keys accepted by get and, through the snake_case getters and setters,
     * the JSON property names.
     */
    private List<CatalogModel> height = new ArrayList<>();
    private List<CatalogModel> body_type = new ArrayList<>();
    private List<CatalogModel> ethnicity = new ArrayList<>();
    private List<CatalogModel> education = new ArrayList<>();
    private List<CatalogModel> religion = new ArrayList<>();
    private List<CatalogModel> language = new ArrayList<>();
    private List<CatalogModel> interest = new ArrayList<>();
    private List<CatalogModel> looking_for = new ArrayList<>();
    private List<CatalogModel> extra_preference = new ArrayList<>();
    private List<CatalogModel> zodiac_sign = new ArrayList<>();
    private List<CatalogModel> report_reason = new ArrayList<>();

    /**
     * Not serialized: there is no getter and the setter is ignored by Jackson; it is only passed
     * on to entries in toArray.
     */
    private BaseActivity activity;


    @JsonIgnore
    public String[] toArray(List<CatalogModel> items) {
        // A null list gives null and an empty list gives an empty array; otherwise the array keeps
        // the list's order and length.
        if (items != null) {
            String[] itemsArray = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // Mutates each entry: its activity, and with it a new API instance, is replaced
                // before getName is read, since getName needs an activity to resolve a code.
                items.get(i).setActivity(activity);
                itemsArray[i] = items.get(i).getName();
            }
            return itemsArray;
        }
        return null;
    }

    public List<CatalogModel> get(String key){
        // Keys are case-sensitive and must not be null, as switching on a null String throws
        // NullPointerException; for example get("zodiac_sign") returns the zodiac list while
        // get("Zodiac_sign") falls to default.
        switch (key){
            case "height":
                return height;
            case "body_type":
                return body_type;
            case "ethnicity":
                return ethnicity;
            case "education":
                return education;
            case "religion":
                return religion;
            case "language":
                return language;
            case "interest":
                return interest;
            case "looking_for":
                return looking_for;
            case "zodiac_sign":
                return zodiac_sign;
            case "extra_preference":
                return extra_preference;
            case "report_reason":
                return report_reason;
            default:
                // Unknown keys give null rather than an empty list, so callers must check.
                return null;
        }
    }

    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public List<CatalogModel> getBody_type() {
        return body_type;
    }

    public void setBody_type(List<CatalogModel> body_type) {
        this.body_type = body_type;
    }

    public List<CatalogModel> getHeight() {
        return height;
    }

    public void setHeight(List<CatalogModel> height) {
        this.height = height;
    }

    public List<CatalogModel> getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(List<CatalogModel> ethnicity) {
        this.ethnicity = ethnicity;
    }

    public List<CatalogModel> getEducation() {
        return education;
    }

    public void setEducation(List<CatalogModel> education) {
        this.education = education;
    }

    public List<CatalogModel> getReligion() {
        return religion;
    }

    public void setReligion(List<CatalogModel> religion) {
        this.religion = religion;
    }

    public List<CatalogModel> getLanguage() {
        return language;
    }

    public void setLanguage(List<CatalogModel> language) {
        this.language = language;
    }

    public List<CatalogModel> getInterest() {
        return interest;
    }

    public void setInterest(List<CatalogModel> interest) {
        this.interest = interest;
    }

    public List<CatalogModel> getLooking_for() {
        return looking_for;
    }

    public void setLooking_for(List<CatalogModel> looking_for) {
        this.looking_for = looking_for;
    }

    public List<CatalogModel> getExtra_preference() {
        return extra_preference;
    }

    public void setExtra_preference(List<CatalogModel> extra_preference) {
        this.extra_preference = extra_preference;
    }

    public List<CatalogModel> getZodiac_sign() {
        return zodiac_sign;
    }

    public void setZodiac_sign(List<CatalogModel> zodiac_sign) {
        this.zodiac_sign = zodiac_sign;
    }

    public List<CatalogModel> getReport_reason() {
        return report_reason;
    }

    public void setReport_reason(List<CatalogModel> report_reason) {
        this.report_reason = report_reason;
    }
}
