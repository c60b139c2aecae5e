package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

/**
 * Envelope of every reply of the REST API: the payload in data and a text for the user in message.
 * Error bodies have the same shape, so BaseTask reads the message from them too.
 */
public class ApiResponse<T> {

    @Expose
    public T data;

    @Expose
    public String message;
}
