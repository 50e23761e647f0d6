package com.dortevex.cloudpark.pressure;

/**
 * A car of the signed-in user as listed from the car and device providers: its id, its type and,
 * for a fingerprint starter, the MAC of the device fitted to it.
 */
public class Car {
    private String carID;
    private String carType;
    private String mac;

    public String getCarID() {
        return carID;
    }

    public void setCarID(String carID) {
        this.carID = carID;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
