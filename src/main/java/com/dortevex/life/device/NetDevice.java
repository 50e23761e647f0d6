package com.dortevex.life.device;

/**
 * A device found on the local network by NetDeviceBrowser. The browser only keeps and hands out
 * these objects; nothing reads a field of them.
 */
public class NetDevice {
}
