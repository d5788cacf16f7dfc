/*
 * Stand-in for the controller's sign-in service, which is not rebuilt here; part of the stand-in
 * for the native agent library aldelia_agent. Signing in is writing an e-mail address into the file
 * that the verification URL names: that is how a person trying it, or a test, plays the browser's
 * side. The signed-in e-mail is kept in the config file. Written from AldeliaAgentChannelHandler.kt
 * and ControllerAuthState.kt.
 */
#define _GNU_SOURCE
#include "agent.h"

#include <ctype.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { LOGGED_OUT = 0, PENDING = 1, LOGGED_IN = 2, FAILED = 3 };

/* The layout that ControllerAuthState.kt reads. */
typedef struct {
    int state;
    char *display_login_email;
    char *verification_url;
    char *failure_message;
} auth_state;

typedef struct {
    char *config_path;
    char *verification_path;
    int state;
    char *email;
    char *failure_message;
} auth_session;

static char *copy_or_null(const char *text) {
    return text ? strdup(text) : NULL;
}

static void hand_state(int state, const char *email, const char *url, const char *failure, auth_state **out) {
    auth_state *result = malloc(sizeof(auth_state));
    *result = (auth_state) {state, copy_or_null(email), copy_or_null(url), copy_or_null(failure)};
    *out = result;
}

static int session_state(const auth_session *session, auth_state **out) {
    char *url = NULL;
    if (session->state == PENDING && asprintf(&url, "file://%s", session->verification_path) < 0) {
        return AGENT_ERR_ARGUMENT;
    }
    hand_state(session->state, session->email, url, session->failure_message, out);
    free(url);
    return AGENT_OK;
}

/* Keeps the signed-in e-mail (NULL: none) in the config. */
static int keep_email(const char *config_path, const char *email) {
    agent_config config;
    int result = config_read(config_path, &config);
    if (result == AGENT_OK) {
        free(config.controller_email);
        config.controller_email = copy_or_null(email);
        result = config_write(config_path, &config);
    }
    config_clear(&config);
    return result;
}

static int is_email(const char *text) {
    const char *at = strchr(text, '@');
    if (at == NULL || at == text || strchr(at + 1, '@') != NULL) {
        return 0;
    }
    const char *dot = strrchr(at + 1, '.');
    if (dot == NULL || dot == at + 1 || dot[1] == 0) {
        return 0;
    }
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        if (isspace(*c) || iscntrl(*c)) {
            return 0;
        }
    }
    return 1;
}

static void end_verification(auth_session *session) {
    if (session->verification_path) {
        unlink(session->verification_path);
        free(session->verification_path);
        session->verification_path = NULL;
    }
}

int aldelia_agent_config_controller_auth_state(const char *path, auth_state **out) {
    agent_config config;
    int result = config_read(path, &config);
    if (result == AGENT_OK) {
        hand_state(config.controller_email ? LOGGED_IN : LOGGED_OUT, config.controller_email, NULL, NULL, out);
    }
    config_clear(&config);
    return result;
}

int aldelia_agent_controller_auth_session_create(const char *config_path, const char *os_version,
                                                 auth_session **out) {
    agent_config config;
    int result = config_read(config_path, &config);
    if (result != AGENT_OK) {
        return result;
    }
    auth_session *session = calloc(1, sizeof(auth_session));
    session->config_path = strdup(config_path);
    session->state = config.controller_email ? LOGGED_IN : LOGGED_OUT;
    session->email = copy_or_null(config.controller_email);
    config_clear(&config);
    agent_log("controller sign-in session for %s (OS %s)", config_path, os_version);
    *out = session;
    return AGENT_OK;
}

/* Starts a sign-in: a new, empty verification file beside the config. */
int aldelia_agent_controller_auth_session_login(auth_session *session, auth_state **out) {
    unsigned char token[8];
    char *folder = strdup(session->config_path);
    char *slash = strrchr(folder, '/');
    if (slash) {
        *slash = 0;
    }
    end_verification(session);
    int fd = -1;
    if (random_bytes(token, sizeof(token)) == 0 &&
        asprintf(&session->verification_path, "%s/controller-login-%02x%02x%02x%02x%02x%02x%02x%02x.txt",
                 slash ? folder : ".", token[0], token[1], token[2], token[3], token[4], token[5],
                 token[6], token[7]) >= 0) {
        fd = open(session->verification_path, O_CREAT | O_EXCL | O_WRONLY, 0600);
    }
    free(folder);
    if (fd < 0) {
        free(session->verification_path);
        session->verification_path = NULL;
        return AGENT_ERR_WRITE;
    }
    close(fd);
    free(session->failure_message);
    session->failure_message = NULL;
    session->state = PENDING;
    agent_log("controller sign-in: write your e-mail address into %s", session->verification_path);
    return session_state(session, out);
}

/* Pending until the verification file holds something; then signed in, or failed. */
int aldelia_agent_controller_auth_session_get_state(auth_session *session, auth_state **out) {
    if (session->state == PENDING) {
        char answer[512] = {0};
        FILE *file = fopen(session->verification_path, "r");
        size_t length = file ? fread(answer, 1, sizeof(answer) - 1, file) : 0;
        if (file) {
            fclose(file);
        }
        while (length > 0 && isspace((unsigned char) answer[length - 1])) {
            answer[--length] = 0;
        }
        char *start = answer + strspn(answer, " \t\r\n");
        if (*start && is_email(start)) {
            int result = keep_email(session->config_path, start);
            if (result != AGENT_OK) {
                return result;
            }
            session->state = LOGGED_IN;
            free(session->email);
            session->email = strdup(start);
            end_verification(session);
        } else if (*start) {
            session->state = FAILED;
            free(session->failure_message);
            if (asprintf(&session->failure_message, "Sign-in failed: \"%s\" is not an e-mail address", start) < 0) {
                session->failure_message = NULL;
            }
            end_verification(session);
        }
    }
    return session_state(session, out);
}

int aldelia_agent_controller_auth_session_logout(auth_session *session, auth_state **out) {
    int result = keep_email(session->config_path, NULL);
    if (result != AGENT_OK) {
        return result;
    }
    end_verification(session);
    free(session->email);
    session->email = NULL;
    session->state = LOGGED_OUT;
    return session_state(session, out);
}

/* The stand-in syncs nothing after a sign-in. */
int aldelia_agent_controller_auth_session_sync_in_progress(const auth_session *session) {
    (void) session;
    return 0;
}

void aldelia_agent_controller_auth_session_free(auth_session *session) {
    if (session == NULL) {
        return;
    }
    end_verification(session);
    free(session->config_path);
    free(session->email);
    free(session->failure_message);
    free(session);
}

void aldelia_agent_controller_auth_state_free(auth_state *state) {
    if (state == NULL) {
        return;
    }
    free(state->display_login_email);
    free(state->verification_url);
    free(state->failure_message);
    free(state);
}
