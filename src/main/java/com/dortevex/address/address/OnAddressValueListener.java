package com.dortevex.address.address;

/**
 * This interface defines the method as a callback to provide the state of the data existed.
 */
public interface OnAddressValueListener {
    /**
     * Fire when the data has been set
     * @param hasProvinces Indicates whether the province data exists or not
     * @param hasCities    Same as the first one.For the city data
     * @param hasCouties   Same as the first one
     * @param hasStreets   Same as the first one
     */
    void onAddressValue(boolean hasProvinces, boolean hasCities, boolean hasCouties, boolean hasStreets);
}
