package com.obroria.jelly.model;

/**
 * Params of the paged social lists (online, views, matches, pending likes).
 */
class PageModel extends BaseModel {
    private Integer page;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}
