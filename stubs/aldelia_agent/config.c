/*
 * Stand-in for the native agent library aldelia_agent, which is not part of this project: version,
 * logging, the identity and the networks, kept in the config file at the path that each call gets.
 * Written from the library's callers (AldeliaAgentLibrary.kt, AgentConfigAdapter.kt and
 * AldeliaAgentChannelHandler.kt).
 */
#define _GNU_SOURCE
#include "agent.h"

#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define AGENT_VERSION "0.1.0-standin"

static int logging_initialized;

void agent_log(const char *format, ...) {
    if (!__atomic_load_n(&logging_initialized, __ATOMIC_ACQUIRE)) {
        return;
    }
    va_list args;
    va_start(args, format);
    fputs("aldelia_agent: ", stderr);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    va_end(args);
}

const char *aldelia_agent_version(void) {
    return AGENT_VERSION;
}

int aldelia_agent_init_logging(void) {
    if (__atomic_exchange_n(&logging_initialized, 1, __ATOMIC_ACQ_REL)) {
        return 1;
    }
    agent_log("logging to stderr, version %s", AGENT_VERSION);
    return 0;
}

void aldelia_agent_string_free(char *value) {
    free(value);
}

int random_bytes(unsigned char *out, size_t length) {
    FILE *source = fopen("/dev/urandom", "rb");
    if (source == NULL) {
        return -1;
    }
    size_t read = fread(out, 1, length, source);
    fclose(source);
    return read == length ? 0 : -1;
}

/* ---------- strings ---------- */

void sb_append(strbuf *sb, const char *text) {
    size_t add = strlen(text);
    if (sb->length + add + 1 > sb->capacity) {
        sb->capacity = (sb->length + add + 1) * 2;
        sb->data = realloc(sb->data, sb->capacity);
    }
    memcpy(sb->data + sb->length, text, add + 1);
    sb->length += add;
}

void sb_appendf(strbuf *sb, const char *format, ...) {
    char *text;
    va_list args;
    va_start(args, format);
    if (vasprintf(&text, format, args) >= 0) {
        sb_append(sb, text);
        free(text);
    }
    va_end(args);
}

void sb_append_json(strbuf *sb, const char *text) {
    sb_append(sb, "\"");
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        if (*c == '"' || *c == '\\') {
            sb_appendf(sb, "\\%c", *c);
        } else if (*c < 0x20) {
            sb_appendf(sb, "\\u%04x", *c);
        } else {
            char one[2] = {(char) *c, 0};
            sb_append(sb, one);
        }
    }
    sb_append(sb, "\"");
}

char *sb_take(strbuf *sb) {
    char *data = sb->data ? sb->data : strdup("");
    sb->data = NULL;
    sb->length = sb->capacity = 0;
    return data;
}

/* ---------- the config file ---------- */

void config_clear(agent_config *config) {
    for (int i = 0; i < config->count; i++) {
        free(config->networks[i].url);
        free(config->networks[i].name);
    }
    free(config->networks);
    free(config->controller_email);
    memset(config, 0, sizeof(*config));
}

static int parse_hex(const char *text, unsigned char *out, size_t length) {
    if (strlen(text) != length * 2) {
        return -1;
    }
    for (size_t i = 0; i < length; i++) {
        unsigned int byte;
        if (sscanf(text + 2 * i, "%2x", &byte) != 1) {
            return -1;
        }
        out[i] = (unsigned char) byte;
    }
    return 0;
}

static const char *value_of(const char *line, const char *key) {
    size_t length = strlen(key);
    return strncmp(line, key, length) == 0 ? line + length : NULL;
}

/* Reads the config at path: AGENT_ERR_READ when there is none, AGENT_ERR_PARSE when it is not ours. */
int config_read(const char *path, agent_config *config) {
    memset(config, 0, sizeof(*config));
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        return AGENT_ERR_READ;
    }
    char *line = NULL;
    size_t size = 0;
    int have_pk = 0, in_networks = 0, result = AGENT_OK;
    while (result == AGENT_OK && getline(&line, &size, file) >= 0) {
        line[strcspn(line, "\r\n")] = 0;
        const char *value;
        agent_network *last = config->count ? &config->networks[config->count - 1] : NULL;
        if (line[0] == 0 || line[0] == '#') {
            continue;
        } else if ((value = value_of(line, "id_pk: ")) != NULL) {
            have_pk = parse_hex(value, config->pk, sizeof(config->pk)) == 0;
            result = have_pk ? AGENT_OK : AGENT_ERR_PARSE;
        } else if ((value = value_of(line, "controller_email: ")) != NULL) {
            free(config->controller_email);
            config->controller_email = strdup(value);
        } else if (strcmp(line, "networks:") == 0) {
            in_networks = 1;
        } else if (in_networks && (value = value_of(line, "  - url: ")) != NULL) {
            config->networks = realloc(config->networks, sizeof(agent_network) * (config->count + 1));
            config->networks[config->count++] = (agent_network) {strdup(value), strdup(""), 0};
        } else if (last && (value = value_of(line, "    name: ")) != NULL) {
            free(last->name);
            last->name = strdup(value);
        } else if (last && (value = value_of(line, "    disabled: ")) != NULL) {
            last->disabled = strcmp(value, "true") == 0;
        } else {
            result = AGENT_ERR_PARSE;
        }
    }
    free(line);
    fclose(file);
    if (result == AGENT_OK && !have_pk) {
        result = AGENT_ERR_PARSE;
    }
    if (result != AGENT_OK) {
        agent_log("config %s: not a config file", path);
        config_clear(config);
    }
    return result;
}

/* Writes the whole config to a file beside it, then renames it over the old one. */
int config_write(const char *path, const agent_config *config) {
    char *temporary;
    if (asprintf(&temporary, "%s.tmp", path) < 0) {
        return AGENT_ERR_WRITE;
    }
    FILE *file = fopen(temporary, "w");
    if (file == NULL) {
        agent_log("config %s: %s", path, strerror(errno));
        free(temporary);
        return AGENT_ERR_WRITE;
    }
    fputs("# aldelia_agent config\nid_pk: ", file);
    for (size_t i = 0; i < sizeof(config->pk); i++) {
        fprintf(file, "%02x", config->pk[i]);
    }
    fputc('\n', file);
    if (config->controller_email) {
        fprintf(file, "controller_email: %s\n", config->controller_email);
    }
    fputs("networks:\n", file);
    for (int i = 0; i < config->count; i++) {
        const agent_network *network = &config->networks[i];
        fprintf(file, "  - url: %s\n    name: %s\n    disabled: %s\n",
                network->url, network->name, network->disabled ? "true" : "false");
    }
    int failed = ferror(file) | fclose(file);
    if (!failed) {
        failed = rename(temporary, path);
    }
    if (failed) {
        unlink(temporary);
    }
    free(temporary);
    return failed ? AGENT_ERR_WRITE : AGENT_OK;
}

int config_find_network(const agent_config *config, const char *url) {
    for (int i = 0; i < config->count; i++) {
        if (strcmp(config->networks[i].url, url) == 0) {
            return i;
        }
    }
    return -1;
}

int aldelia_agent_config_load_or_generate(const char *path, agent_config **out) {
    agent_config *config = malloc(sizeof(agent_config));
    int result = config_read(path, config);
    if (result == AGENT_ERR_READ) {
        agent_log("no config at %s: generating a new identity", path);
        result = random_bytes(config->pk, sizeof(config->pk)) == 0
                 ? config_write(path, config) : AGENT_ERR_WRITE;
    }
    if (result != AGENT_OK) {
        free(config);
        return result;
    }
    *out = config;
    return AGENT_OK;
}

void aldelia_agent_config_free(agent_config *config) {
    if (config != NULL) {
        config_clear(config);
        free(config);
    }
}

int aldelia_agent_config_id_pk(const agent_config *config, unsigned char *pk) {
    memcpy(pk, config->pk, sizeof(config->pk));
    return AGENT_OK;
}

/* ---------- networks ---------- */

/* The host of an http or https URL, as a new string; NULL for any other URL. */
static char *url_host(const char *url) {
    const char *rest = value_of(url, "https://");
    if (rest == NULL) {
        rest = value_of(url, "http://");
    }
    for (const unsigned char *c = (const unsigned char *) url; *c; c++) {
        if (*c <= ' ') {
            return NULL;
        }
    }
    size_t length = rest ? strcspn(rest, "/:?#") : 0;
    return length ? strndup(rest, length) : NULL;
}

/* A network is named after the URL's last path segment, or its host where it has none. */
static char *network_name(const char *url, char *host) {
    const char *path = strchr(strstr(url, "://") + 3, '/');
    size_t end = path ? strcspn(path, "?#") : 0;
    while (end > 0 && path[end - 1] == '/') {
        end--;
    }
    if (end == 0) {
        return host;
    }
    size_t start = end;
    while (path[start - 1] != '/') {
        start--;
    }
    free(host);
    return strndup(path + start, end - start);
}

int aldelia_agent_config_network_add(const char *path, const char *url) {
    char *host = url_host(url);
    if (host == NULL) {
        agent_log("not an http or https URL with a host: %s", url);
        return AGENT_ERR_ARGUMENT;
    }
    agent_config config;
    int result = config_read(path, &config);
    if (result == AGENT_OK && config_find_network(&config, url) >= 0) {
        result = AGENT_ERR_EXISTS;
    }
    if (result == AGENT_OK) {
        config.networks = realloc(config.networks, sizeof(agent_network) * (config.count + 1));
        config.networks[config.count++] = (agent_network) {strdup(url), network_name(url, host), 0};
        host = NULL;
        result = config_write(path, &config);
    }
    free(host);
    config_clear(&config);
    return result;
}

/* Reads the config, changes the network with this URL and writes the config back. */
static int change_network(const char *path, const char *url, int disabled, int remove) {
    agent_config config;
    int result = config_read(path, &config);
    int index = result == AGENT_OK ? config_find_network(&config, url) : -1;
    if (result == AGENT_OK && index < 0) {
        result = AGENT_ERR_NOT_FOUND;
    }
    if (result == AGENT_OK) {
        agent_network *network = &config.networks[index];
        if (remove) {
            free(network->url);
            free(network->name);
            memmove(network, network + 1, sizeof(agent_network) * (config.count - index - 1));
            config.count--;
        } else {
            network->disabled = disabled;
        }
        result = config_write(path, &config);
    }
    config_clear(&config);
    return result;
}

int aldelia_agent_config_network_remove(const char *path, const char *url) {
    return change_network(path, url, 0, 1);
}

int aldelia_agent_config_network_enable(const char *path, const char *url) {
    return change_network(path, url, 0, 0);
}

int aldelia_agent_config_network_disable(const char *path, const char *url) {
    return change_network(path, url, 1, 0);
}

int aldelia_agent_config_networks(const char *path, agent_network **out, int *count) {
    agent_config config;
    int result = config_read(path, &config);
    if (result != AGENT_OK) {
        return result;
    }
    *out = config.count ? config.networks : calloc(1, sizeof(agent_network));
    *count = config.count;
    config.networks = NULL;
    config.count = 0;
    config_clear(&config);
    return AGENT_OK;
}

const char *aldelia_agent_network_name(const agent_network *networks, int index) {
    return networks[index].name;
}

const char *aldelia_agent_network_url(const agent_network *networks, int index) {
    return networks[index].url;
}

int aldelia_agent_network_disabled(const agent_network *networks, int index) {
    return networks[index].disabled;
}

void aldelia_agent_config_networks_free(agent_network *networks, int count) {
    if (networks == NULL) {
        return;
    }
    for (int i = 0; i < count; i++) {
        free(networks[i].url);
        free(networks[i].name);
    }
    free(networks);
}
