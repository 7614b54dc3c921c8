/*
 * Response wrapper whose result is narrowed to a list of catalog entries, starting empty rather
 * than null.
 */
package com.obroria.jelly.model;

import java.util.ArrayList;
import java.util.List;

public class CatalogResponseModel extends ResponseModel {
    private List<CatalogModel> result = new ArrayList<>();

    @Override
    public List<CatalogModel> getResult() {
        return result;
    }

    public void setResult(List<CatalogModel> result) {
        this.result = result;
    }
}
