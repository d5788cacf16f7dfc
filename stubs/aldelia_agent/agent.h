/*
 * Stand-in for the native agent library aldelia_agent, which is not part of this project: the
 * helpers that its parts share (config file, logging, strings). Written from the library's callers
 * in src/main/java (AldeliaAgentLibrary.kt and the adapters and handlers that use it).
 */
#ifndef ALDELIA_AGENT_H
#define ALDELIA_AGENT_H

#include <stddef.h>

/* Result codes: 0 is success, as the callers expect. */
enum {
    AGENT_OK = 0,
    AGENT_ERR_ARGUMENT = 1,
    AGENT_ERR_READ = 2,
    AGENT_ERR_PARSE = 3,
    AGENT_ERR_WRITE = 4,
    AGENT_ERR_NOT_FOUND = 5,
    AGENT_ERR_EXISTS = 6,
};

typedef struct {
    char *url;
    char *name;
    int disabled;
} agent_network;

/* The config file, the library's own small YAML: the identity, the signed-in e-mail and the networks. */
typedef struct {
    unsigned char pk[32];
    char *controller_email;
    agent_network *networks;
    int count;
} agent_config;

int config_read(const char *path, agent_config *config);
int config_write(const char *path, const agent_config *config);
void config_clear(agent_config *config);
int config_find_network(const agent_config *config, const char *url);

void agent_log(const char *format, ...) __attribute__((format(printf, 1, 2)));
int random_bytes(unsigned char *out, size_t length);

/* A growing string, for the JSON and the comma-separated lists that the library hands out. */
typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} strbuf;

void sb_append(strbuf *sb, const char *text);
void sb_appendf(strbuf *sb, const char *format, ...) __attribute__((format(printf, 2, 3)));
void sb_append_json(strbuf *sb, const char *text);
char *sb_take(strbuf *sb);

#endif
