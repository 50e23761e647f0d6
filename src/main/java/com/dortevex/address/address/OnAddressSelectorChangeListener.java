package com.dortevex.address.address;

import org.json.JSONObject;

/**
 * Define for listener to listen for changing from available data.
 */
public interface OnAddressSelectorChangeListener {
    /**
     * Fire while the list of the provinces is changed
     *
     * @param data     The province list
     * @param hasCitys Indicate whether the selected province includes cities or not
     */
    void onProvincesChange(JSONObject data, boolean hasCitys);

    /**
     * Fire while the list of the cities is changed
     *
     * @param data       The city list
     * @param hasCounies Indicate whether the selected city includes counties or not
     */
    void onCitiesChange(JSONObject data, boolean hasCounies);

    /**
     * Fire while the list of the counties is changed
     *
     * @param data       The county list
     * @param hasStreets Indicate whether the selected county includes streets or not
     */
    void onCountiesChange(JSONObject data, boolean hasStreets);

    /**
     * Fire while the list of the streets is changed
     *
     * @param data The street list
     */
    void onStreetsChange(JSONObject data);
}
