/*
 * Builds endpoint URLs by appending path segments to one HTTPS host and port constant. Each
 * segment ends in a slash, so login becomes host + "account/" + "signin/".
 */
package com.sytenia.bonedict.patient.utils;

public class UrlHelper {

    public static final String URL_HOST = "https://203.0.113.10:8899/";
    public static final String URL_USER = URL_HOST + "account/";
    public static final String URL_LOGIN = URL_USER + "signin/";
    public static final String URL_REGISTER = URL_USER + "regist/";
    public static final String URL_SEARCH = URL_HOST + "search/";
    public static final String URL_SHICAI = URL_HOST + "shicai/";
}
