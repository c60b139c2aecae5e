package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

/**
 * Reply of the central server: whether the request was accepted.
 */
public class BaseResponseResult {

    @Expose
    public boolean isSuccess;
}
