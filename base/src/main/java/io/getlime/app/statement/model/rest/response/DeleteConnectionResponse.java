package io.getlime.app.statement.model.rest.response;

import java.util.List;

/**
 * Response with the banks unlinked from a session.
 */
public class DeleteConnectionResponse {

    private List<String> bics;

    public List<String> getBics() {
        return bics;
    }

    public void setBics(List<String> bics) {
        this.bics = bics;
    }

}
