package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

/**
 * Reply of the central server that also carries a payload in items.
 */
public class HttpResponseResult<T> extends BaseResponseResult {

    @Expose
    public T items;
}
