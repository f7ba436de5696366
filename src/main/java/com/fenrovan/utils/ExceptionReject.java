/*
 * Checked exception that carries only a message string, handed straight to Exception's
 * constructor.
 */
package com.fenrovan.utils;

public class ExceptionReject extends Exception{
    public ExceptionReject(String str){
        super(str);
    }
}
