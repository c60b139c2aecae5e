package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Outcome of one batch of letture/register: the ids stored, and the counts of the readings refused
 * as already registered (invalid) or in error.
 */
public class RegisterResponse {

    @Expose
    public List<Integer> successful;

    @Expose
    public int invalid;

    @Expose
    public int errors;
}
