/*
 * Stand-in for the Quattro ad SDK, which no package registry serves. The ad service is not
 * rebuilt: this holds only what the app calls.
 */
package com.qwapi.adclient.android.data;

/**
 * Why a request failed.
 */
public class Status {
}
