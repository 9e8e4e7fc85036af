/*
 * Stand-in for SafetyNet's attestation API types.
 */
package unnamed;

public class AttestationApi {

    public static class Response {
        private final String jwsResult;

        Response(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
