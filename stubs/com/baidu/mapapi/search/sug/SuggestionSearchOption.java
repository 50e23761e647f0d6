// Stand-in for com.baidu.mapapi.search.sug.SuggestionSearchOption of the Baidu search SDK.
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {

    String keyword;
    String city;

    public SuggestionSearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /** A city name, or "全国" for the whole country. */
    public SuggestionSearchOption city(String city) {
        this.city = city;
        return this;
    }
}
