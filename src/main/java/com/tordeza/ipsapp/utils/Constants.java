package com.tordeza.ipsapp.utils;

public class Constants {
    /** Tag of the screens that are added over the dashboard in R.id.container. */
    public static final String GATT_MAIN_PAGE_FRAGMENT_TAG = "GATT_MAIN_PAGE_FRAGMENT";
}
