/*
 * Represents one catalog entry and also sends the catalog request. The get overloads collect type
 * names and an optional ordering into this model, set the request tag and pass the model itself to
 * the API as a retrieveCatalog call. The API and activity come only from the activity constructor
 * or setActivity. A model built with the no-argument constructor therefore needs one before any
 * get call, or before getName resolves a code.
 */
package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CatalogModel extends BaseModel {
    private Integer id;
    private String code;
    private String name;
    private Integer inches;
    private Integer group_id;
    private API api;
    private BaseActivity activity;
    private List<String> catalogs=new ArrayList<>();
    private String orderBy;


    public CatalogModel(){

    }

    public CatalogModel(BaseActivity activity) {
        this.api = new API(activity);
        this.activity = activity;
    }


    @JsonIgnore
    public void get(String type, int tag) {
        // Appends to the existing list, so repeated calls on one instance request every type added
        // so far.
        this.catalogs.add(type);
        get(this.catalogs,tag);
    }
    @JsonIgnore
    public void get(String  type, String orderBy, int tag) {
        this.catalogs.add(type);
        get(this.catalogs,orderBy,tag);
    }
    @JsonIgnore
    public void get(List<String> catalogs, String orderBy,int tag) {
        this.orderBy=orderBy;
        get(catalogs,tag);
    }
    @JsonIgnore
    public void get(List<String> catalogs, int tag) {
        // Replaces the held list with the caller's list itself, so later single-type get calls
        // append to that caller's list.
        this.catalogs =catalogs;
        api.setRequestCode(tag);
        api.general(this, "retrieveCatalog","general");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        // A non-empty code names a string resource; if the app defines it, its localized text is
        // returned, otherwise the stored name.
        if (this.code != null && !this.code.isEmpty()) {
            int resId = activity.getResources().getIdentifier(this.getCode(), "string", activity.getPackageName());
            if (resId > 0) {
                return activity.getResources().getString(resId);
            }
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public List<String> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(List<String> catalogs) {
        this.catalogs = catalogs;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getInches() {
        return inches;
    }

    public void setInches(Integer inches) {
        this.inches = inches;
    }

    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        this.api = new API(activity);
        this.activity = activity;
    }
}
