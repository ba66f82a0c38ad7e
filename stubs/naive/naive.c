/* Stand-in for the Naive client program: SOCKS5 (username/password) on `listen`, each CONNECT carried by an HTTPS CONNECT to `proxy`. */
#include <arpa/inet.h>
#include <netdb.h>
#include <openssl/evp.h>
#include <openssl/ssl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char socks_user[256], socks_pass[256], listen_host[256], listen_port[8];
static char proxy_host[256], proxy_port[8], dial_host[256], proxy_auth[2800];
static SSL_CTX *ctx;

/* Copies the string value of "key" from the flat JSON config. */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = strstr(json, quoted);
    if (!at) return -1;
    at += strlen(quoted);
    while (*at == ' ' || *at == ':') at++;
    if (*at++ != '"') return -1;
    const char *end = strchr(at, '"');
    if (!end || (size_t) (end - at) >= size) return -1;
    memcpy(out, at, end - at);
    out[end - at] = 0;
    return 0;
}

static void percent_decode(char *s) {
    char *out = s;
    for (; *s; s++) {
        unsigned value;
        if (*s == '%' && sscanf(s + 1, "%2x", &value) == 1) {
            *out++ = (char) value;
            s += 2;
        } else {
            *out++ = *s;
        }
    }
    *out = 0;
}

/* Splits scheme://user:pass@host:port into its decoded parts. */
static int parse_uri(const char *uri, const char *scheme, char *user, char *pass, char *host, char *port) {
    size_t length = strlen(scheme);
    if (strncmp(uri, scheme, length) != 0) return -1;
    char rest[1024];
    snprintf(rest, sizeof rest, "%s", uri + length);
    char *at = strrchr(rest, '@'), *colon;
    if (!at || !(colon = strchr(rest, ':')) || colon > at) return -1;
    *at = *colon = 0;
    char *port_colon = strrchr(at + 1, ':');
    if (!port_colon || strlen(colon + 1) >= 256 || strlen(at + 1) >= 256 || strlen(port_colon + 1) >= 8) return -1;
    *port_colon = 0;
    strcpy(user, rest);
    strcpy(pass, colon + 1);
    strcpy(host, at + 1);
    strcpy(port, port_colon + 1);
    percent_decode(user);
    percent_decode(pass);
    return 0;
}

static int read_full(int fd, void *buffer, size_t length) {
    for (size_t done = 0; done < length;) {
        ssize_t count = read(fd, (char *) buffer + done, length - done);
        if (count <= 0) return -1;
        done += count;
    }
    return 0;
}

static int write_full(int fd, const void *buffer, size_t length) {
    for (size_t done = 0; done < length;) {
        ssize_t count = write(fd, (const char *) buffer + done, length - done);
        if (count <= 0) return -1;
        done += count;
    }
    return 0;
}

static int tcp_connect(const char *host, const char *port) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *list;
    if (getaddrinfo(host, port, &hints, &list) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *it = list; it && fd < 0; it = it->ai_next) {
        fd = socket(it->ai_family, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, it->ai_addr, it->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    return fd;
}

/* Opens the TLS tunnel for target and returns the SOCKS reply code. */
static int open_tunnel(const char *target, int *fd, SSL **ssl) {
    if ((*fd = tcp_connect(dial_host, proxy_port)) < 0) return 5;
    *ssl = SSL_new(ctx);
    SSL_set_fd(*ssl, *fd);
    SSL_set_tlsext_host_name(*ssl, proxy_host);
    SSL_set1_host(*ssl, proxy_host);
    if (SSL_connect(*ssl) != 1) return 1;
    char request[3200], head[8192];
    int length = snprintf(request, sizeof request,
        "CONNECT %s HTTP/1.1\r\nHost: %s\r\nProxy-Authorization: Basic %s\r\n\r\n", target, target, proxy_auth);
    if (SSL_write(*ssl, request, length) != length) return 1;
    size_t used = 0;
    while (used < 4 || memcmp(head + used - 4, "\r\n\r\n", 4) != 0) {
        if (used == sizeof head - 1) return 1;
        int count = SSL_read(*ssl, head + used, 1);
        if (count == 1) used++;
        else if (SSL_get_error(*ssl, count) != SSL_ERROR_WANT_READ) return 1;
    }
    head[used] = 0;
    if (strncmp(head, "HTTP/1.1 200", 12) == 0 || strncmp(head, "HTTP/1.0 200", 12) == 0) return 0;
    return strncmp(head + 8, " 407", 4) == 0 ? 2 : 5;
}

static void *serve(void *argument) {
    int client = (int) (intptr_t) argument, upstream = -1;
    SSL *ssl = NULL;
    unsigned char buffer[16384];
    if (read_full(client, buffer, 2) != 0 || buffer[0] != 5 || read_full(client, buffer + 2, buffer[1]) != 0) goto done;
    if (!memchr(buffer + 2, 2, buffer[1])) {
        write_full(client, "\5\377", 2);
        goto done;
    }
    write_full(client, "\5\2", 2);
    if (read_full(client, buffer, 2) != 0 || buffer[0] != 1) goto done;
    size_t user_length = buffer[1];
    if (read_full(client, buffer + 2, user_length + 1) != 0) goto done;
    size_t pass_length = buffer[2 + user_length];
    if (read_full(client, buffer + 3 + user_length, pass_length) != 0) goto done;
    int accepted = user_length == strlen(socks_user) && memcmp(buffer + 2, socks_user, user_length) == 0
        && pass_length == strlen(socks_pass) && memcmp(buffer + 3 + user_length, socks_pass, pass_length) == 0;
    write_full(client, accepted ? "\1\0" : "\1\1", 2);
    if (!accepted || read_full(client, buffer, 4) != 0 || buffer[0] != 5) goto done;
    int command = buffer[1];
    char host[300], target[320];
    unsigned char reply[10] = {5, 0, 0, 1};
    if (buffer[3] == 1 && read_full(client, buffer + 4, 4) == 0) {
        inet_ntop(AF_INET, buffer + 4, host, sizeof host);
    } else if (buffer[3] == 4 && read_full(client, buffer + 4, 16) == 0) {
        host[0] = '[';
        inet_ntop(AF_INET6, buffer + 4, host + 1, sizeof host - 2);
        strcat(host, "]");
    } else if (buffer[3] == 3 && read_full(client, buffer + 4, 1) == 0 && read_full(client, host, buffer[4]) == 0) {
        host[buffer[4]] = 0;
    } else {
        goto done;
    }
    if (read_full(client, buffer, 2) != 0) goto done;
    snprintf(target, sizeof target, "%s:%d", host, buffer[0] << 8 | buffer[1]);
    /* Only CONNECT is carried; other commands get "command not supported". */
    reply[1] = command == 1 ? open_tunnel(target, &upstream, &ssl) : 7;
    write_full(client, reply, sizeof reply);
    if (reply[1] != 0) goto done;
    struct pollfd fds[2] = {{.fd = client, .events = POLLIN}, {.fd = upstream, .events = POLLIN}};
    for (;;) {
        fds[0].revents = fds[1].revents = 0;
        if (SSL_pending(ssl) == 0 && poll(fds, 2, -1) < 0) break;
        if (SSL_pending(ssl) > 0 || fds[1].revents) {
            int count = SSL_read(ssl, buffer, sizeof buffer);
            if (count > 0 ? write_full(client, buffer, count) != 0 : SSL_get_error(ssl, count) != SSL_ERROR_WANT_READ) break;
        }
        if (fds[0].revents) {
            ssize_t count = read(client, buffer, sizeof buffer);
            if (count <= 0 || SSL_write(ssl, buffer, count) != count) break;
        }
    }
done:
    if (ssl) SSL_free(ssl);
    if (upstream >= 0) close(upstream);
    close(client);
    return NULL;
}

int main(int argc, char **argv) {
    static char json[16384], listen_uri[1024], proxy_uri[1024], rules[1024], user[256], pass[256], credentials[520];
    FILE *file = argc == 2 ? fopen(argv[1], "r") : NULL;
    if (!file) return 2;
    json[fread(json, 1, sizeof json - 1, file)] = 0;
    fclose(file);
    if (json_string(json, "listen", listen_uri, sizeof listen_uri) != 0
        || json_string(json, "proxy", proxy_uri, sizeof proxy_uri) != 0
        || parse_uri(listen_uri, "socks://", socks_user, socks_pass, listen_host, listen_port) != 0
        || parse_uri(proxy_uri, "https://", user, pass, proxy_host, proxy_port) != 0) {
        fputs("naive: bad config\n", stderr);
        return 2;
    }
    snprintf(credentials, sizeof credentials, "%s:%s", user, pass);
    EVP_EncodeBlock((unsigned char *) proxy_auth, (unsigned char *) credentials, strlen(credentials));
    /* Rules are "MAP <host> <address>", comma separated; an unmapped proxy host is looked up as usual. */
    strcpy(dial_host, proxy_host);
    if (json_string(json, "host-resolver-rules", rules, sizeof rules) == 0) {
        for (char *rule = strtok(rules, ","); rule; rule = strtok(NULL, ",")) {
            char pattern[256], address[256];
            if (sscanf(rule, " MAP %255s %255s", pattern, address) == 2 && strcmp(pattern, proxy_host) == 0) {
                strcpy(dial_host, address);
            }
        }
    }
    signal(SIGPIPE, SIG_IGN);
    signal(SIGTERM, SIG_DFL);
    ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_default_verify_paths(ctx);
    SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
    /* A non-application record then reports WANT_READ instead of blocking the relay loop. */
    SSL_CTX_clear_mode(ctx, SSL_MODE_AUTO_RETRY);
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM, .ai_flags = AI_PASSIVE}, *address;
    if (getaddrinfo(listen_host, listen_port, &hints, &address) != 0) return 2;
    int server = socket(address->ai_family, SOCK_STREAM, 0), one = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(server, address->ai_addr, address->ai_addrlen) != 0 || listen(server, 64) != 0) {
        perror("naive: listen");
        return 1;
    }
    freeaddrinfo(address);
    for (;;) {
        int client = accept(server, NULL, NULL);
        pthread_t thread;
        if (client >= 0 && pthread_create(&thread, NULL, serve, (void *) (intptr_t) client) == 0) pthread_detach(thread);
        else if (client >= 0) close(client);
    }
}
