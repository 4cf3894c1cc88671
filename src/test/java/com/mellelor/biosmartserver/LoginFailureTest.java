/*
 * Each CSV row starts a gate whose options spoil its login reply in one way, then starts the
 * service, and checks that the process exits with the value of the expected ExitReason within 60
 * seconds. The gate is stopped in finally even when the wait fails.
 */
package com.mellelor.biosmartserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mellelor.biosmartserver.common.ExitReason;

import gate.GateStandIn;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * J1: a login the service cannot use ends the process with the ExitReason of that check.
 */
class LoginFailureTest {

    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "wrong password,           --password not-the-service-password, UNABLE_TO_LOGIN",
            "unsupported DB type,      --db-type 2,                         WRONG_DB_TYPE",
            "reply too short for port, --short-reply,                       WRONG_LOGIN_REPLY",
    })
    void loginFailureEndsTheProcessWithItsExitReason(String mistake, String gateOptions, ExitReason reason) throws Exception {
        // The options are split on single spaces, so a column like "--db-type 2" becomes a flag
        // and its value.
        GateStandIn gate = new GateStandIn(gateOptions.split(" "));
        gate.start();
        try (ServiceProcess service = ServiceProcess.start("login-" + reason, Map.of())) {
            assertEquals(reason.value(), service.waitForExit(Duration.ofSeconds(60)));
        } finally {
            gate.stop();
        }
    }
}
