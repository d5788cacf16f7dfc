/*
 * Stand-in for the controller that hands the agent its networks, a server that commands other
 * machines and is not rebuilt here; part of the stand-in for the native agent library
 * aldelia_agent. The agent runs on its own thread and reports, through the callback, an address, a
 * route and a DNS server for each enabled network in the config, worked out from the network URL
 * and the config's key: right after the start, and again whenever the networks in the config change
 * (it watches the file). Written from AgentAdapter.kt, AgentRuntimeAdapter.kt,
 * AgentTunDeviceAdapter.kt, AgentNetworkChangeAdapter.kt and AldeliaVpnService.kt.
 */
#define _GNU_SOURCE
#include "agent.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define WATCH_INTERVAL_MS 200

/* Only a handle here: each agent keeps its own state. */
typedef struct {
    int reserved;
} agent_runtime;

typedef struct {
    int fd;
} agent_tun_device;

typedef struct {
    char *url;
    char *name;
    char *address;
    char *route;
    char *dns_server;
} joined_network;

/* What the callback gets: comma-separated lists, valid during the callback. */
typedef struct {
    char *ips;
    char *routes;
    char *dns_server;
} network_change;

typedef void (*networks_change_callback)(network_change *change);

typedef struct {
    agent_runtime *runtime;
    char *config_path;
    unsigned char pk[32];
    agent_tun_device *tun_device;
    networks_change_callback callback;
    char *dns_servers;
    char *os_version;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int stopping;
    joined_network *joined;
    int joined_count;
    network_change reported;
} agent;

static uint32_t fnv1a(uint32_t hash, const unsigned char *data, size_t length) {
    for (size_t i = 0; i < length; i++) {
        hash = (hash ^ data[i]) * 16777619u;
    }
    return hash;
}

static void free_joined(joined_network *joined, int count) {
    for (int i = 0; i < count; i++) {
        free(joined[i].url);
        free(joined[i].name);
        free(joined[i].address);
        free(joined[i].route);
        free(joined[i].dns_server);
    }
    free(joined);
}

static void free_change(network_change *change) {
    free(change->ips);
    free(change->routes);
    free(change->dns_server);
    memset(change, 0, sizeof(*change));
}

/* Each enabled network gets a /24 from a hash of its URL, and this device an address in it from
 * the key as well. */
static int join_networks(const agent_config *config, const unsigned char *pk, joined_network **out) {
    joined_network *joined = calloc(config->count + 1, sizeof(joined_network));
    int count = 0;
    for (int i = 0; i < config->count; i++) {
        const agent_network *network = &config->networks[i];
        if (network->disabled) {
            continue;
        }
        uint32_t net = fnv1a(2166136261u, (const unsigned char *) network->url, strlen(network->url));
        uint32_t host = fnv1a(fnv1a(net, pk, 32), (const unsigned char *) "host", 4);
        unsigned int second = 64 + (net >> 8) % 64, third = net & 0xff;
        joined_network *entry = &joined[count++];
        entry->url = strdup(network->url);
        entry->name = strdup(network->name);
        if (asprintf(&entry->address, "10.%u.%u.%u/24", second, third, 2 + host % 253) < 0 ||
            asprintf(&entry->route, "10.%u.%u.0/24", second, third) < 0 ||
            asprintf(&entry->dns_server, "10.%u.%u.1", second, third) < 0) {
            abort();
        }
    }
    *out = joined;
    return count;
}

static void describe(const joined_network *joined, int count, network_change *change) {
    strbuf ips = {0}, routes = {0};
    for (int i = 0; i < count; i++) {
        sb_appendf(&ips, "%s%s", i ? "," : "", joined[i].address);
        sb_appendf(&routes, "%s%s", i ? "," : "", joined[i].route);
    }
    change->ips = sb_take(&ips);
    change->routes = sb_take(&routes);
    change->dns_server = strdup(count ? joined[0].dns_server : "0.0.0.0");
}

static int same_change(const network_change *a, const network_change *b) {
    return a->ips && b->ips && strcmp(a->ips, b->ips) == 0 && strcmp(a->routes, b->routes) == 0 &&
           strcmp(a->dns_server, b->dns_server) == 0;
}

/* Reads the config's networks and reports them when they differ from the last report. */
static void watch_once(agent *self) {
    agent_config config;
    if (config_read(self->config_path, &config) != AGENT_OK) {
        return;
    }
    joined_network *joined;
    int count = join_networks(&config, self->pk, &joined);
    config_clear(&config);
    network_change change;
    describe(joined, count, &change);

    pthread_mutex_lock(&self->lock);
    free_joined(self->joined, self->joined_count);
    self->joined = joined;
    self->joined_count = count;
    int changed = !same_change(&change, &self->reported);
    pthread_mutex_unlock(&self->lock);

    if (changed) {
        agent_log("networks: ips [%s] routes [%s] dns %s", change.ips, change.routes, change.dns_server);
        self->callback(&change);
        free_change(&self->reported);
        self->reported = change;
    } else {
        free_change(&change);
    }
}

static void *agent_thread(void *argument) {
    agent *self = argument;
    pthread_mutex_lock(&self->lock);
    while (!self->stopping) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += WATCH_INTERVAL_MS * 1000000L;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        if (pthread_cond_timedwait(&self->wake, &self->lock, &until) == ETIMEDOUT && !self->stopping) {
            pthread_mutex_unlock(&self->lock);
            watch_once(self);
            pthread_mutex_lock(&self->lock);
        }
    }
    pthread_mutex_unlock(&self->lock);
    return NULL;
}

int aldelia_agent_runtime(agent_runtime **out) {
    *out = calloc(1, sizeof(agent_runtime));
    return AGENT_OK;
}

void aldelia_agent_runtime_free(agent_runtime *runtime) {
    free(runtime);
}

int aldelia_agent_tun_device_create(agent_runtime *runtime, int fd, agent_tun_device **out) {
    (void) runtime;
    if (fcntl(fd, F_GETFD) == -1) {
        agent_log("TUN device: descriptor %d is not open", fd);
        return AGENT_ERR_ARGUMENT;
    }
    agent_tun_device *device = malloc(sizeof(agent_tun_device));
    device->fd = fd;
    *out = device;
    return AGENT_OK;
}

void aldelia_agent_free(agent *self);

int aldelia_agent_start(agent_runtime *runtime, const agent_config *config, const char *config_path,
                        agent_tun_device *tun_device, networks_change_callback callback,
                        const char *dns_servers, const char *os_version, agent **out) {
    agent_config on_disk;
    int result = config_read(config_path, &on_disk);
    config_clear(&on_disk);
    if (result != AGENT_OK) {
        return result;
    }
    agent *self = calloc(1, sizeof(agent));
    self->runtime = runtime;
    self->config_path = strdup(config_path);
    memcpy(self->pk, config->pk, sizeof(self->pk));
    self->tun_device = tun_device;
    self->callback = callback;
    self->dns_servers = strdup(dns_servers);
    self->os_version = strdup(os_version);
    pthread_mutex_init(&self->lock, NULL);
    pthread_cond_init(&self->wake, NULL);
    if (pthread_create(&self->thread, NULL, agent_thread, self) != 0) {
        self->stopping = 1;
        self->tun_device = NULL;
        aldelia_agent_free(self);
        return AGENT_ERR_ARGUMENT;
    }
    agent_log("agent started (config %s, DNS [%s], OS %s, %s TUN device)", config_path, dns_servers,
              os_version, tun_device ? "with" : "without");
    *out = self;
    return AGENT_OK;
}

/* The agent owns its TUN device: a new one (or NULL, none) takes the old one's place. */
int aldelia_agent_update_tun_device(agent_runtime *runtime, agent *self, agent_tun_device *device) {
    (void) runtime;
    pthread_mutex_lock(&self->lock);
    if (self->tun_device != device) {
        free(self->tun_device);
        self->tun_device = device;
    }
    pthread_mutex_unlock(&self->lock);
    agent_log("TUN device %s", device ? "updated" : "taken off");
    return AGENT_OK;
}

/* Stops the agent's thread and waits for it. */
int aldelia_agent_shutdown(agent_runtime *runtime, agent *self) {
    (void) runtime;
    pthread_mutex_lock(&self->lock);
    int was_running = !self->stopping;
    self->stopping = 1;
    pthread_cond_signal(&self->wake);
    pthread_mutex_unlock(&self->lock);
    if (was_running) {
        pthread_join(self->thread, NULL);
        agent_log("agent shut down");
    }
    return AGENT_OK;
}

void aldelia_agent_free(agent *self) {
    if (self == NULL) {
        return;
    }
    aldelia_agent_shutdown(self->runtime, self);
    free_joined(self->joined, self->joined_count);
    free_change(&self->reported);
    free(self->tun_device);
    free(self->config_path);
    free(self->dns_servers);
    free(self->os_version);
    pthread_cond_destroy(&self->wake);
    pthread_mutex_destroy(&self->lock);
    free(self);
}

const char *aldelia_agent_network_change_ips(const network_change *change) {
    return change->ips;
}

const char *aldelia_agent_network_change_routes(const network_change *change) {
    return change->routes;
}

const char *aldelia_agent_network_change_dns_server(const network_change *change) {
    return change->dns_server;
}

char *aldelia_agent_status(agent_runtime *runtime, agent *self) {
    (void) runtime;
    strbuf json = {0};
    pthread_mutex_lock(&self->lock);
    sb_appendf(&json, "{\"running\":%s,\"tunDevice\":%s,\"dnsServers\":[",
               self->stopping ? "false" : "true", self->tun_device ? "true" : "false");
    char *servers = strdup(self->dns_servers), *rest = servers, *server;
    for (int first = 1; (server = strsep(&rest, ",")) != NULL;) {
        if (*server) {
            sb_append(&json, first ? "" : ",");
            sb_append_json(&json, server);
            first = 0;
        }
    }
    free(servers);
    sb_append(&json, "],\"osVersion\":");
    sb_append_json(&json, self->os_version);
    sb_append(&json, ",\"networks\":[");
    for (int i = 0; i < self->joined_count; i++) {
        sb_append(&json, i ? ",{\"url\":" : "{\"url\":");
        sb_append_json(&json, self->joined[i].url);
        sb_append(&json, ",\"name\":");
        sb_append_json(&json, self->joined[i].name);
        sb_append(&json, ",\"address\":");
        sb_append_json(&json, self->joined[i].address);
        sb_append(&json, "}");
    }
    pthread_mutex_unlock(&self->lock);
    sb_append(&json, "]}");
    return sb_take(&json);
}

/* The details of a network that the agent joined, or NULL. */
char *aldelia_agent_network_details_json(agent_runtime *runtime, agent *self, const char *url) {
    (void) runtime;
    strbuf json = {0};
    pthread_mutex_lock(&self->lock);
    for (int i = 0; i < self->joined_count && json.data == NULL; i++) {
        const joined_network *network = &self->joined[i];
        if (strcmp(network->url, url) != 0) {
            continue;
        }
        const char *keys[] = {"{\"url\":", ",\"name\":", ",\"address\":", ",\"route\":", ",\"dnsServer\":"};
        const char *values[] = {network->url, network->name, network->address, network->route, network->dns_server};
        for (int k = 0; k < 5; k++) {
            sb_append(&json, keys[k]);
            sb_append_json(&json, values[k]);
        }
        sb_append(&json, "}");
    }
    pthread_mutex_unlock(&self->lock);
    return json.data;
}
