/*
 * A replacement for the messaging server, written for this project (stubs/server). The real
 * server can't be had; this one keeps everything in memory and answers only the endpoints the
 * app's connection classes (com.obnezo.sdk.server) call.
 */
package com.obnezo.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The messaging server, served under "/idtm". It keeps accounts by mobile number, access tokens,
 * verification codes (printed on System.out, never sent), uploads, blocked users, conversations
 * with their messages and per-member read state, remote-message reports, imported SMS, the
 * friends found by friends discovery, push tokens and per-number external data. Times are
 * milliseconds of its own clock, as JSON numbers; no two events get the same time.
 * <p>
 * Errors are JSON {"error": code, "error_description": text}. A missing or unknown access token
 * is 400 "invalid_token"; other refused requests are 400 with their own code (404 for an unknown
 * path or upload).
 */
public final class MessagingServer extends ServerPart {

    public static final String ROOT = "/idtm";

    private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");
    private static final Set<String> REMOTE_STATUSES = new LinkedHashSet<>(Arrays.asList(
            "pending", "confirm", "send", "cancelled", "sending", "sent", "delivered", "failed"));
    private static final Set<String> ATTACHMENT_TYPES = new LinkedHashSet<>(Arrays.asList(
            "data", "reference", "place", "sticker", "contact", "call-setup", "raw"));
    private static final int MAX_PAGE = 100;

    /** A user: an account, or a number without one that was made a conversation member. */
    private static final class Profile {
        final String id = UUID.randomUUID().toString();
        final String msisdn;
        boolean account;
        String password;
        String externalAuthToken;
        String firstName;
        String lastName;
        String avatarUrl;
        long modifiedAt;
        final Set<String> blocked = new LinkedHashSet<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        final Map<String, String> remoteMessages = new LinkedHashMap<>();
        final Set<List<Object>> nativeMessages = new LinkedHashSet<>();
        int nativeMessagesUploaded;
        final Set<String> friends = new LinkedHashSet<>();

        Profile(String msisdn, long now) {
            this.msisdn = msisdn;
            this.modifiedAt = now;
        }
    }

    /** An open signup or password reset of a number. */
    private static final class Pending {
        final String type;
        final String code;
        final String password;
        final String externalAuthToken;
        final int retryCount;

        Pending(String type, String code, String password, String externalAuthToken, int retryCount) {
            this.type = type;
            this.code = code;
            this.password = password;
            this.externalAuthToken = externalAuthToken;
            this.retryCount = retryCount;
        }
    }

    private static final class Conversation {
        final String id = UUID.randomUUID().toString();
        String topic;
        String ownerId;
        String avatarUrl;
        boolean group;
        final long createdAt;
        long modifiedAt;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Long> lastReadAt = new HashMap<>();
        /** Oldest first; creation times are distinct. */
        final List<Message> messages = new ArrayList<>();

        Conversation(long now) {
            this.createdAt = now;
            this.modifiedAt = now;
        }
    }

    private static final class Message {
        final String id = UUID.randomUUID().toString();
        String conversationId;
        String senderId;
        String clientId;
        String type;
        String body;
        Map<String, Object> attachment;
        long createdAt;
        long modifiedAt;
        /** Member id to "delivered" or "read"; members not listed have not fetched it. */
        final Map<String, String> state = new HashMap<>();
    }

    private static final class Upload {
        final String mimeType;
        final String ownerId;
        byte[] data;

        Upload(String mimeType, String ownerId) {
            this.mimeType = mimeType;
            this.ownerId = ownerId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long lastTime;

    private final Map<String, Profile> byMsisdn = new HashMap<>();
    private final Map<String, Profile> byId = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, String> externalData = new HashMap<>();

    public MessagingServer() {
        super(ROOT);
    }

    // ---- API for tests and the command line ----

    /**
     * @return the last verification code made for the number, or null
     */
    public synchronized String getVerificationCode(String msisdn) {
        return lastCodes.get(msisdn);
    }

    /**
     * Sets (or with null removes) the external data of a number.
     */
    public synchronized void setExternalData(String msisdn, String data) {
        if (data == null) {
            externalData.remove(msisdn);
        } else {
            externalData.put(msisdn, data);
        }
    }

    /**
     * @return the last status the user of the number reported for a remote message, or null
     */
    public synchronized String getRemoteMessageStatus(String msisdn, String remoteMessageId) {
        Profile p = byMsisdn.get(msisdn);
        return p == null ? null : p.remoteMessages.get(remoteMessageId);
    }

    /**
     * @return how many distinct SMS the user of the number uploaded
     */
    public synchronized int getNativeMessageCount(String msisdn) {
        Profile p = byMsisdn.get(msisdn);
        return p == null ? 0 : p.nativeMessages.size();
    }

    /**
     * @return how many SMS the user of the number uploaded, the same SMS again included
     */
    public synchronized int getNativeMessageUploads(String msisdn) {
        Profile p = byMsisdn.get(msisdn);
        return p == null ? 0 : p.nativeMessagesUploaded;
    }

    /**
     * @return the numbers with an account that friends discovery of the user of the number found
     */
    public synchronized List<String> getFriends(String msisdn) {
        Profile p = byMsisdn.get(msisdn);
        List<String> l = new ArrayList<>();
        if (p != null) {
            for (String id : p.friends) {
                l.add(byId.get(id).msisdn);
            }
        }
        return l;
    }

    /**
     * @return the push token the user of the number registered last for the app id ("" for none),
     * or null
     */
    public synchronized String getPushToken(String msisdn, String appId) {
        Profile p = byMsisdn.get(msisdn);
        return p == null ? null : p.pushTokens.get(appId == null ? "" : appId);
    }

    // ---- dispatch ----

    @Override
    protected Reply serve(Request r) {
        List<String> p = r.path;
        String top = p.isEmpty() ? "" : p.get(0);
        switch (top) {
            case "account":
                return serveAccount(r);
            case "system":
                return serveSystem(r);
            case "contacts":
                return serveContacts(r);
            case "conversations":
                return serveConversations(r);
            case "remotemessages":
                return serveRemoteMessages(r);
            case "nativemessages":
                if (r.is("POST", "nativemessages")) {
                    return uploadNativeMessages(r, auth(r));
                }
                break;
            case "push":
                if (r.is("PUT", "push", "token")) {
                    return registerPushToken(r, auth(r));
                }
                break;
            case "externaldata":
                if (r.is("POST", "externaldata", "*")) {
                    return getExternalData(r, auth(r));
                }
                break;
            default:
                break;
        }
        return notFound(r);
    }

    private Reply notFound(Request r) {
        return error(404, "not_found", "No such endpoint: " + r.method + " " + ROOT + "/" + String.join("/", r.path));
    }

    // ---- account ----

    private Reply serveAccount(Request r) {
        if (r.is("GET", "account", "*", "exists")) {
            Profile p = byMsisdn.get(r.path.get(1));
            return ok(obj("exists", p != null && p.account));
        }
        if (r.is("GET", "account", "*", "confirmationmethod")) {
            String type = r.query.get("confirmation_type");
            if (!"signup".equals(type) && !"reset_password".equals(type)) {
                throw new Failure(400, "invalid_request", "Unknown confirmation_type: " + type);
            }
            if ("reset_password".equals(type)) {
                account(r.path.get(1));
            }
            return ok(obj("confirmation_via", "sms"));
        }
        if (r.is("POST", "account", "login")) {
            return login(r);
        }
        if (r.is("POST", "account", "signup")) {
            Map<String, Object> b = r.json();
            String msisdn = msisdn(b, "msisdn");
            String password = optString(b, "password");
            checkPassword(password, false);
            return ok(confirmData(msisdn, "signup", password, optString(b, "external_auth_token")));
        }
        if (r.is("POST", "account", "resetpassword")) {
            Map<String, Object> b = r.json();
            String msisdn = msisdn(b, "msisdn");
            account(msisdn);
            String password = optString(b, "password");
            checkPassword(password, true);
            return ok(confirmData(msisdn, "reset_password", password, null));
        }
        if (r.is("POST", "account", "confirm")) {
            return confirm(r);
        }
        if (r.is("GET", "account", "logout")) {
            auth(r);
            tokens.remove(token(r));
            return ok(obj("status", "ok"));
        }
        if (r.is("GET", "account", "me")) {
            return ok(user(auth(r)));
        }
        if (r.is("PUT", "account", "me")) {
            return updateMe(r, auth(r));
        }
        if (r.is("DELETE", "account", "me")) {
            deleteAccount(auth(r));
            return ok(obj("status", "ok"));
        }
        if (r.is("POST", "account", "friends")) {
            Profile me = auth(r);
            List<Object> friends = new ArrayList<>();
            String list = optString(r.json(), "msisdn");
            for (String n : (list == null ? "" : list).split(",")) {
                Profile f = byMsisdn.get(n.trim());
                if (f != null && f.account) {
                    friends.add(f.id);
                    me.friends.add(f.id);
                }
            }
            return ok(obj("status", "ok", "friends", friends));
        }
        return notFound(r);
    }

    private Reply login(Request r) {
        if (!"password".equals(r.header("Grant-Type"))) {
            throw new Failure(400, "unsupported_grant_type", "Grant type must be password");
        }
        Map<String, Object> b = r.json();
        Profile p = account(string(b, "username"));
        String password = optString(b, "password");
        String extToken = optString(b, "external_auth_token");
        boolean valid;
        if (password != null) {
            valid = password.equals(p.password);
        } else {
            valid = extToken != null && extToken.equals(p.externalAuthToken);
        }
        if (!valid) {
            throw new Failure(400, "wrong_password", "Wrong password or external token for " + p.msisdn);
        }
        return ok(obj("access_token", newToken(p), "token_type", "bearer"));
    }

    /**
     * Opens a signup or reset for the number with a new code, printed on the console.
     */
    private Map<String, Object> confirmData(String msisdn, String type, String password, String extToken) {
        Pending old = pending.get(msisdn);
        int retry = (old != null && old.type.equals(type)) ? old.retryCount + 1 : 0;
        String code = String.format("%06d", random.nextInt(1000000));
        pending.put(msisdn, new Pending(type, code, password, extToken, retry));
        lastCodes.put(msisdn, code);
        System.out.println("[idtm] verification code for " + msisdn + " (" + type + "): " + code);
        return obj("msisdn", msisdn, "status", "pending", "confirmation_via", "sms",
                "confirmation_type", type, "retry_count", retry);
    }

    private Reply confirm(Request r) {
        Map<String, Object> b = r.json();
        String msisdn = msisdn(b, "msisdn");
        String code = string(b, "verification_code");
        Pending pd = pending.get(msisdn);
        if (pd == null) {
            Profile p = byMsisdn.get(msisdn);
            if (p == null || !p.account) {
                throw new Failure(400, "unknown_msisdn", "No account and no signup for " + msisdn);
            }
            throw new Failure(400, "no_pending_confirmation", "Nothing to confirm for " + msisdn);
        }
        if (!pd.code.equals(code)) {
            throw new Failure(400, "invalid_verification_code", "Wrong verification code for " + msisdn);
        }
        String password = optString(b, "password");
        checkPassword(password, false);
        if (password == null) {
            password = pd.password;
        }
        pending.remove(msisdn);
        long now = now();
        Profile p = byMsisdn.get(msisdn);
        if (p == null) {
            p = new Profile(msisdn, now);
            byMsisdn.put(msisdn, p);
            byId.put(p.id, p);
        }
        if (!p.account) {
            p.account = true;
            p.modifiedAt = now;
        }
        if (password != null) {
            p.password = password;
        }
        if (pd.externalAuthToken != null) {
            p.externalAuthToken = pd.externalAuthToken;
        }
        return ok(obj("access_token", newToken(p), "token_type", "bearer"));
    }

    private Reply updateMe(Request r, Profile p) {
        Map<String, Object> b = r.json();
        if (b.containsKey("password")) {
            String password = optString(b, "password");
            checkPassword(password, true);
            p.password = password;
        }
        if (b.containsKey("firstname")) {
            p.firstName = optString(b, "firstname");
        }
        if (b.containsKey("lastname")) {
            p.lastName = optString(b, "lastname");
        }
        if (b.containsKey("avatar_url")) {
            p.avatarUrl = optString(b, "avatar_url");
        }
        p.modifiedAt = now();
        return ok(user(p));
    }

    /**
     * The number becomes one without an account again: credentials, tokens and profile go, and
     * the user leaves every conversation. Its id stays known as the sender of old messages.
     */
    private void deleteAccount(Profile p) {
        p.account = false;
        p.password = null;
        p.externalAuthToken = null;
        p.firstName = null;
        p.lastName = null;
        p.avatarUrl = null;
        p.blocked.clear();
        p.pushTokens.clear();
        p.modifiedAt = now();
        tokens.values().removeIf(p.id::equals);
        for (Conversation c : new ArrayList<>(conversations.values())) {
            if (c.members.contains(p.id)) {
                leave(c, p);
            }
        }
    }

    // ---- uploads ----

    private Reply serveSystem(Request r) {
        if (r.is("POST", "system", "uploadurl")) {
            Profile p = auth(r);
            Map<String, Object> b = r.json();
            String mime = string(b, "mime_type");
            String ext = optString(b, "extension");
            String key = randomHex(16);
            uploads.put(key, new Upload(mime, p.id));
            String base = r.baseUrl() + "/system/";
            return ok(obj("upload_url", base + "upload/" + key,
                    "object_url", base + "object/" + key + (ext == null || ext.isEmpty() ? "" : "." + ext)));
        }
        if (r.is("PUT", "system", "upload", "*")) {
            Upload u = uploads.get(r.path.get(2));
            if (u == null) {
                throw new Failure(404, "not_found", "Unknown upload");
            }
            u.data = r.body;
            return ok(obj("status", "ok", "size", r.body.length));
        }
        if (r.is("GET", "system", "object", "*")) {
            String name = r.path.get(2);
            int dot = name.indexOf('.');
            Upload u = uploads.get(dot < 0 ? name : name.substring(0, dot));
            if (u == null || u.data == null) {
                throw new Failure(404, "not_found", "No such object: " + name);
            }
            return new Reply(200, u.mimeType, u.data);
        }
        return notFound(r);
    }

    // ---- contacts ----

    private Reply serveContacts(Request r) {
        Profile me = auth(r);
        if (r.is("POST", "contacts", "messagedeliveries")) {
            long now = now();
            List<Object> l = new ArrayList<>();
            for (String n : strings(r.json(), "msisdns")) {
                Profile p = byMsisdn.get(n);
                l.add(obj("msisdn", n, "delivery_via", p != null && p.account ? "ip" : "sms", "modified_at", now));
            }
            return ok(obj("messagedeliveries", l));
        }
        if (r.is("GET", "contacts", "blocked")) {
            return ok(obj("contact_ids", new ArrayList<Object>(me.blocked)));
        }
        if (r.is("PUT", "contacts", "blocked", "*")) {
            Profile other = byId.get(r.path.get(2));
            if (other == null || other == me) {
                throw new Failure(400, "unknown_user", "Cannot block " + r.path.get(2));
            }
            me.blocked.add(other.id);
            return ok(obj("status", "ok"));
        }
        if (r.is("DELETE", "contacts", "blocked", "*")) {
            me.blocked.remove(r.path.get(2));
            return ok(obj("status", "ok"));
        }
        if (r.is("POST", "contacts", "lookup")) {
            List<Object> l = new ArrayList<>();
            for (String id : strings(r.json(), "ids")) {
                Profile p = byId.get(id);
                if (p != null) {
                    l.add(contact(p, me));
                }
            }
            return ok(obj("contacts", l));
        }
        return notFound(r);
    }

    // ---- conversations and messages ----

    private Reply serveConversations(Request r) {
        Profile me = auth(r);
        if (r.is("GET", "conversations")) {
            long since = longParam(r, "modified_since", -1);
            long before = longParam(r, "modified_before", -1);
            int limit = (int) Math.min(MAX_PAGE, longParam(r, "limit", MAX_PAGE));
            int offset = (int) longParam(r, "offset", 0);
            List<Conversation> l = new ArrayList<>();
            for (Conversation c : conversations.values()) {
                if (c.members.contains(me.id) && (since < 0 || c.modifiedAt >= since)
                        && (before < 0 || c.modifiedAt < before)) {
                    l.add(c);
                }
            }
            l.sort((a, b) -> Long.compare(a.modifiedAt, b.modifiedAt));
            List<Object> page = new ArrayList<>();
            for (int i = offset; i < l.size() && page.size() < limit; i++) {
                page.add(conversation(l.get(i), me));
            }
            return ok(obj("conversations", page));
        }
        if (r.is("POST", "conversations")) {
            return createConversation(r, me);
        }
        if (r.path.size() < 2) {
            return notFound(r);
        }
        Conversation c = conversations.get(r.path.get(1));
        if (c == null || !c.members.contains(me.id)) {
            throw new Failure(400, "not_found", "No conversation " + r.path.get(1) + " of this user");
        }
        if (r.is("GET", "conversations", "*")) {
            return ok(obj("conversation", conversation(c, me)));
        }
        if (r.is("PUT", "conversations", "*")) {
            Map<String, Object> b = r.json();
            if (b.containsKey("topic")) {
                c.topic = emptyToNull(optString(b, "topic"));
            }
            if (b.containsKey("avatar_url")) {
                c.avatarUrl = emptyToNull(optString(b, "avatar_url"));
            }
            c.modifiedAt = now();
            return ok(obj("conversation", conversation(c, me)));
        }
        if (r.is("DELETE", "conversations", "*")) {
            if (me.id.equals(c.ownerId)) {
                conversations.remove(c.id);
            } else {
                leave(c, me);
            }
            return ok(obj("status", "ok"));
        }
        if (r.is("POST", "conversations", "*", "leave")) {
            leave(c, me);
            return ok(obj("status", "ok"));
        }
        if (r.is("GET", "conversations", "*", "members")) {
            String ids = r.query.get("ids");
            Set<String> wanted = ids == null || ids.isEmpty() ? c.members
                    : new LinkedHashSet<>(Arrays.asList(ids.split(",")));
            List<Object> l = new ArrayList<>();
            for (String id : wanted) {
                if (c.members.contains(id)) {
                    l.add(contact(byId.get(id), me));
                }
            }
            return ok(obj("members", l));
        }
        if (r.is("POST", "conversations", "*", "members")) {
            List<Profile> add = members(r.json(), me);
            for (Profile p : add) {
                c.members.add(p.id);
            }
            c.group = c.members.size() > 2;
            c.modifiedAt = now();
            return ok(obj("conversation", conversation(c, me)));
        }
        if (r.is("GET", "conversations", "*", "messages")) {
            return getMessages(r, c, me);
        }
        if (r.is("POST", "conversations", "*", "messages")) {
            return postMessage(r, c, me);
        }
        if (r.is("DELETE", "conversations", "*", "messages", "*")) {
            Message m = null;
            for (Message x : c.messages) {
                if (x.id.equals(r.path.get(3))) {
                    m = x;
                }
            }
            if (m == null) {
                throw new Failure(400, "not_found", "No message " + r.path.get(3));
            }
            if (!me.id.equals(m.senderId)) {
                throw new Failure(403, "not_sender", "Only the sender can delete a message");
            }
            c.messages.remove(m);
            return ok(obj("status", "ok"));
        }
        return notFound(r);
    }

    /**
     * With one other member and no topic, an existing one-to-one conversation of the two is
     * answered instead of a new one.
     */
    private Reply createConversation(Request r, Profile me) {
        Map<String, Object> b = r.json();
        String topic = emptyToNull(optString(b, "topic"));
        List<Profile> others = members(b, me);
        if (others.isEmpty()) {
            throw new Failure(400, "invalid_request", "A conversation needs another member");
        }
        if (others.size() == 1 && topic == null) {
            for (Conversation c : conversations.values()) {
                if (!c.group && c.members.size() == 2 && c.members.contains(me.id)
                        && c.members.contains(others.get(0).id)) {
                    return ok(obj("conversation", conversation(c, me)));
                }
            }
        }
        Conversation c = new Conversation(now());
        c.topic = topic;
        c.ownerId = me.id;
        c.members.add(me.id);
        for (Profile p : others) {
            c.members.add(p.id);
        }
        c.group = c.members.size() > 2;
        conversations.put(c.id, c);
        return ok(obj("conversation", conversation(c, me)));
    }

    /**
     * Members by {"id"} or {"msisdn"}; a number without a user becomes one without an account,
     * which a later signup of that number takes over. The caller is left out.
     */
    private List<Profile> members(Map<String, Object> b, Profile me) {
        Object list = b.get("members");
        if (!(list instanceof List)) {
            throw new Failure(400, "invalid_request", "members must be a list");
        }
        List<Profile> l = new ArrayList<>();
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map)) {
                throw new Failure(400, "invalid_request", "A member must be an object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            Profile p;
            String id = optString(m, "id");
            if (id != null) {
                p = byId.get(id);
                if (p == null) {
                    throw new Failure(400, "unknown_user", "No user " + id);
                }
            } else {
                String msisdn = msisdn(m, "msisdn");
                p = byMsisdn.get(msisdn);
                if (p == null) {
                    p = new Profile(msisdn, now());
                    byMsisdn.put(msisdn, p);
                    byId.put(p.id, p);
                }
            }
            if (p != me && !l.contains(p)) {
                l.add(p);
            }
        }
        return l;
    }

    /**
     * The member leaves; ownership passes to the next member, and a conversation without members
     * is gone.
     */
    private void leave(Conversation c, Profile p) {
        c.members.remove(p.id);
        c.lastReadAt.remove(p.id);
        if (c.members.isEmpty()) {
            conversations.remove(c.id);
            return;
        }
        if (p.id.equals(c.ownerId)) {
            c.ownerId = c.members.iterator().next();
        }
        c.modifiedAt = now();
    }

    /**
     * With since and no before: the oldest messages after since, oldest first. Otherwise the
     * newest messages before before (and after since, if given), newest first. mark=read makes
     * the whole conversation read by the caller; mark=delivered (the default) marks the messages
     * of the page delivered.
     */
    private Reply getMessages(Request r, Conversation c, Profile me) {
        long since = longParam(r, "since", -1);
        long before = longParam(r, "before", -1);
        int limit = (int) Math.min(MAX_PAGE, longParam(r, "limit", 50));
        String mark = r.query.getOrDefault("mark", "delivered");
        if (!mark.equals("read") && !mark.equals("delivered")) {
            throw new Failure(400, "invalid_request", "mark must be read or delivered");
        }
        List<Message> page = new ArrayList<>();
        boolean ascending = since >= 0 && before < 0;
        List<Message> all = new ArrayList<>(c.messages);
        if (!ascending) {
            Collections.reverse(all);
        }
        for (Message m : all) {
            if (page.size() >= limit) {
                break;
            }
            if ((since < 0 || m.createdAt > since) && (before < 0 || m.createdAt < before)) {
                page.add(m);
            }
        }
        long now = now();
        Collection<Message> marked = mark.equals("read") ? c.messages : page;
        for (Message m : marked) {
            String old = m.state.get(me.id);
            if (m.senderId != null && !m.senderId.equals(me.id) && !"read".equals(old)
                    && !mark.equals(old)) {
                m.state.put(me.id, mark);
                m.modifiedAt = now;
            }
        }
        if (mark.equals("read")) {
            c.lastReadAt.put(me.id, now);
        }
        List<Object> l = new ArrayList<>();
        for (Message m : page) {
            l.add(message(m, c, me));
        }
        return ok(obj("messages", l));
    }

    /**
     * In a conversation of two, a member who blocked the sender takes no messages from it: 400
     * blocked.
     */
    private Reply postMessage(Request r, Conversation c, Profile me) {
        Map<String, Object> b = r.json();
        if (c.members.size() == 2) {
            for (String id : c.members) {
                if (byId.get(id).blocked.contains(me.id)) {
                    throw new Failure(400, "blocked", "The other member blocked this user");
                }
            }
        }
        String clientId = optString(b, "client_message_id");
        if (clientId != null) {
            for (Message m : c.messages) {
                if (clientId.equals(m.clientId) && me.id.equals(m.senderId)) {
                    return ok(obj("message", message(m, c, me)));
                }
            }
        }
        Message m = new Message();
        m.conversationId = c.id;
        m.senderId = me.id;
        m.clientId = clientId;
        m.type = string(b, "type");
        if (m.type.equals("text")) {
            m.body = string(b, "body");
        } else if (m.type.equals("attachment")) {
            Object a = b.get("attachment");
            if (!(a instanceof Map) || !ATTACHMENT_TYPES.contains(((Map<?, ?>) a).get("type"))) {
                throw new Failure(400, "invalid_request", "attachment needs a known type");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> attachment = (Map<String, Object>) a;
            m.attachment = attachment;
        } else {
            throw new Failure(400, "invalid_request", "type must be text or attachment");
        }
        m.createdAt = now();
        m.modifiedAt = m.createdAt;
        c.messages.add(m);
        c.modifiedAt = m.createdAt;
        return ok(obj("message", message(m, c, me)));
    }

    // ---- remote messages, SMS import, push, external data ----

    private Reply serveRemoteMessages(Request r) {
        Profile me = auth(r);
        String status;
        if (r.is("POST", "remotemessages", "*", "confirm")) {
            status = "confirm";
        } else if (r.is("PUT", "remotemessages", "*", "status")) {
            status = string(r.json(), "status");
            if (!REMOTE_STATUSES.contains(status)) {
                throw new Failure(400, "invalid_request", "Unknown status " + status);
            }
        } else {
            return notFound(r);
        }
        me.remoteMessages.put(r.path.get(1), status);
        return ok(obj("id", r.path.get(1), "status", status));
    }

    private Reply uploadNativeMessages(Request r, Profile me) {
        Object list = r.json().get("messages");
        if (!(list instanceof List)) {
            throw new Failure(400, "invalid_request", "messages must be a list");
        }
        int stored = 0;
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map)) {
                throw new Failure(400, "invalid_request", "A message must be an object");
            }
            Map<?, ?> m = (Map<?, ?>) o;
            me.nativeMessagesUploaded++;
            List<Object> key = Arrays.asList(m.get("address"), m.get("body"), m.get("created_at"), m.get("sent_by_me"));
            if (me.nativeMessages.add(key)) {
                stored++;
            }
        }
        return ok(obj("stored", stored, "count", me.nativeMessages.size()));
    }

    private Reply registerPushToken(Request r, Profile me) {
        Map<String, Object> b = r.json();
        String appId = optString(b, "app_id");
        me.pushTokens.put(appId == null ? "" : appId, string(b, "token"));
        return ok(obj("status", "ok"));
    }

    private Reply getExternalData(Request r, Profile me) {
        long now = now();
        List<Object> l = new ArrayList<>();
        for (String n : strings(r.json(), "msisdns")) {
            String data = externalData.get(n);
            if (data != null) {
                l.add(obj("msisdn", n, "data", data, "modified_at", now));
            }
        }
        return ok(obj("externaldata", l));
    }

    // ---- JSON of the stored things, as the viewer sees them ----

    private Map<String, Object> user(Profile p) {
        return obj("id", p.id, "msisdn", p.msisdn, "firstname", p.firstName, "lastname", p.lastName,
                "avatar_url", p.avatarUrl, "modified_at", p.modifiedAt);
    }

    private Map<String, Object> contact(Profile p, Profile viewer) {
        Map<String, Object> m = user(p);
        m.put("blocked", viewer.blocked.contains(p.id));
        return m;
    }

    private Map<String, Object> conversation(Conversation c, Profile viewer) {
        List<Object> members = new ArrayList<>();
        for (String id : c.members) {
            members.add(contact(byId.get(id), viewer));
        }
        int unread = 0;
        for (Message m : c.messages) {
            if (m.senderId != null && !m.senderId.equals(viewer.id) && !"read".equals(m.state.get(viewer.id))) {
                unread++;
            }
        }
        Message last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        return obj("id", c.id, "topic", c.topic, "owner_id", c.ownerId, "avatar_url", c.avatarUrl,
                "is_group", c.group, "created_at", c.createdAt, "modified_at", c.modifiedAt,
                "unread_count", unread, "last_read_at", c.lastReadAt.getOrDefault(viewer.id, 0L),
                "members", members, "last_message", last == null ? null : message(last, c, viewer));
    }

    /**
     * The status is the viewer's: for its own message the least state the other members reached
     * (sent, delivered, read), for another's message read or received.
     */
    private Map<String, Object> message(Message m, Conversation c, Profile viewer) {
        String status;
        if (viewer.id.equals(m.senderId)) {
            int least = 2;
            for (String id : c.members) {
                if (!id.equals(m.senderId)) {
                    String s = m.state.get(id);
                    least = Math.min(least, "read".equals(s) ? 2 : "delivered".equals(s) ? 1 : 0);
                }
            }
            status = c.members.size() < 2 ? "sent" : new String[]{"sent", "delivered", "read"}[least];
        } else {
            status = "read".equals(m.state.get(viewer.id)) ? "read" : "received";
        }
        Map<String, Object> o = obj("id", m.id, "conversation_id", m.conversationId, "sender_id", m.senderId,
                "created_at", m.createdAt, "modified_at", m.modifiedAt, "type", m.type, "status", status);
        if (m.attachment != null) {
            o.put("attachment", m.attachment);
        } else {
            o.put("body", m.body);
        }
        if (m.clientId != null && viewer.id.equals(m.senderId)) {
            o.put("client_message_id", m.clientId);
        }
        return o;
    }

    // ---- helpers ----

    /**
     * The user of the bearer token.
     *
     * @throws Failure 400 invalid_token if the token is missing or unknown
     */
    private Profile auth(Request r) {
        String t = token(r);
        String id = t == null ? null : tokens.get(t);
        if (id == null) {
            throw new Failure(400, "invalid_token", t == null ? "Missing access token" : "Unknown access token");
        }
        return byId.get(id);
    }

    private static String token(Request r) {
        String h = r.header("Authorization");
        return (h != null && h.startsWith("Bearer ")) ? h.substring(7).trim() : null;
    }

    private String newToken(Profile p) {
        String t = randomHex(24);
        tokens.put(t, p.id);
        return t;
    }

    /**
     * @throws Failure 400 unknown_msisdn if the number has no account
     */
    private Profile account(String msisdn) {
        Profile p = byMsisdn.get(msisdn);
        if (p == null || !p.account) {
            throw new Failure(400, "unknown_msisdn", "No account for " + msisdn);
        }
        return p;
    }

    private static void checkPassword(String password, boolean required) {
        if ((password == null && required) || (password != null && password.length() < 3)) {
            throw new Failure(400, "invalid_password", "The password must have at least 3 characters");
        }
    }

    /**
     * A time of the server's clock, later than every time given before.
     */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String optString(Map<String, Object> b, String key) {
        Object o = b.get(key);
        if (o != null && !(o instanceof String)) {
            throw new Failure(400, "invalid_request", key + " must be a string");
        }
        return (String) o;
    }

    private static String string(Map<String, Object> b, String key) {
        String s = optString(b, key);
        if (s == null || s.isEmpty()) {
            throw new Failure(400, "invalid_request", "Missing " + key);
        }
        return s;
    }

    private static String msisdn(Map<String, Object> b, String key) {
        String s = string(b, key);
        if (!E164.matcher(s).matches()) {
            throw new Failure(400, "invalid_msisdn", key + " is not an E.164 number: " + s);
        }
        return s;
    }

    private static List<String> strings(Map<String, Object> b, String key) {
        Object o = b.get(key);
        if (!(o instanceof List)) {
            throw new Failure(400, "invalid_request", key + " must be a list");
        }
        List<String> l = new ArrayList<>();
        for (Object x : (List<?>) o) {
            if (!(x instanceof String)) {
                throw new Failure(400, "invalid_request", key + " must hold strings");
            }
            l.add((String) x);
        }
        return l;
    }

    private static long longParam(Request r, String key, long def) {
        String v = r.query.get(key);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Failure(400, "invalid_request", key + " must be a number");
        }
    }
}
