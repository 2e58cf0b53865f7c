/*
 * Serializable holder with public fields for a validation result; VERIFY_SUCCESS and VERIFY_ERROR
 * are named values for verifyCode.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

public class ValidateVO implements Serializable{

    public static final int VERIFY_SUCCESS = 1;
    public static final int VERIFY_ERROR = -1;

    public String domain;
    public int id;
    public String name;
    public int verifyCode;
    public String verifyMessage;

}
