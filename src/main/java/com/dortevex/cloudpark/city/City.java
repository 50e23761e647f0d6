/*
 * Plain data holder for one area: its code, its parent area's code, its display name and its
 * pinyin spelling.
 */
package com.dortevex.cloudpark.city;

/**
 * 城市实体类
 */
public class City {
    private String areacode;// 区域编码
    private String superiorcode;// 上级区域编码
    private String areaname;// 区域名称
    public String pinyi;// 拼音

    public City() {

    }

    /**
     * Leaves superiorcode null; it can be set later through setSuperiorcode.
     */
    public City(String areacode, String areaname, String pinyi) {
        this.areacode = areacode;
        this.areaname = areaname;
        this.pinyi = pinyi;
    }

    public String getAreacode() {
        return areacode;
    }

    public void setAreacode(String areacode) {
        this.areacode = areacode;
    }

    public String getSuperiorcode() {
        return superiorcode;
    }

    public void setSuperiorcode(String superiorcode) {
        this.superiorcode = superiorcode;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public String getPinyi() {
        return pinyi;
    }

    public void setPinyi(String pinyi) {
        this.pinyi = pinyi;
    }

}
