/*
 * Builds a JSON description of the current user's session. The controller asks the injected
 * ISSOUtil for the user name, authorization group, authority names, SSO id and REST token, then
 * adds the caller's remote address and a fixed "oauth2" mode, and returns the map with status 200.
 * If any lookup throws, the map gets a "status" entry and is returned with 401.
 */
package com.nokia.ws.common.sso.controller;

import com.nokia.ws.common.sso.interfaces.ISSOUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class SessionInfoController {
    private static final Logger logger = LoggerFactory.getLogger(SessionInfoController.class);

    @Autowired
    ISSOUtil ssoUtil;

    @GetMapping(value = "/internal/sso-shared-common/v1/session-info", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getSessionInfo(HttpServletRequest httpServletRequest) {
        logger.trace("Serving request to URL: {}", httpServletRequest.getRequestURI());

        Map<String, Object> lResponse = new HashMap<>();

        // All lookups share one try block, so the first one that fails ends the build, and entries
        // already put stay in the map sent with the 401.
        try {
            lResponse.put("user", ssoUtil.getUserName());
            lResponse.put("role", ssoUtil.getUserDetails().getAuthorizationGroup());
            // Authority objects are reduced to their string names, so authorities ROLE_USER and
            // MTLS_AUTH become the list ["ROLE_USER", "MTLS_AUTH"].
            lResponse.put("roles", ssoUtil.getUserDetails().getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
            lResponse.put("id", ssoUtil.getSsoIdFromContext());
            // This is the address of the direct peer as seen by the servlet container.
            lResponse.put("remoteIp", httpServletRequest.getRemoteAddr());
            // v1 sends only the rest token
            lResponse.put("cookie", getLatestAccessToken());
            lResponse.put("ssoMode", "oauth2");

        } catch (Exception e) {
            logger.debug("exception getting session-info", e);
            // on exception, return a login error status
            lResponse.put("status", "dashb_loginerror");
            // Any exception type, including runtime ones from a missing security context, is
            // mapped to this 401 with the "dashb_loginerror" status.
            return new ResponseEntity<Map<String, Object>>(lResponse, HttpStatus.UNAUTHORIZED);
        }
        return new ResponseEntity<Map<String, Object>>(lResponse, HttpStatus.OK);
    }

    /**
     * Gets the latest rest token for user from the security context
     * 
     * @return string containing latest rest token for a user
     * @throws IllegalStateException
     */
    private String getLatestAccessToken() throws IllegalStateException {
        logger.debug("Getting latest access token for session-info");
        // Any exception from the lookup reaches the caller's catch block and turns the whole
        // response into the 401 case.
        return ssoUtil.getRestTokenFromContext();
    }

}
