package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of letture/check_register for one batch: the count of invalid readings and the ids of
 * the readings the server does not hold and that must be sent again.
 */
public class RegisterCheckResponse {

    @Expose
    public int invalid;

    @Expose
    public List<Integer> errors = new ArrayList<>();
}
