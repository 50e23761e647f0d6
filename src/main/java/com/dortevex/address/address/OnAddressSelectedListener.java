package com.dortevex.address.address;

import org.json.JSONObject;

/**
 * Define for listener to provide the selected data
 */
public interface OnAddressSelectedListener {
    /**
     * Fire when the data of the whole 4 components has been selected
     *
     * @param province The selected province
     * @param city     The Selected city
     * @param couny    The selected county
     * @param street   The selected street
     */
    void onAddressSelected(JSONObject province, JSONObject city, JSONObject couny, JSONObject street);

}
