/*
 * Single nullable url string, stored exactly as set.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 画布的页面配置（背景图片）
 */
public class PageConfig {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
