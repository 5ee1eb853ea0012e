/*
 * Manages rows of the ai_provider table, each an endpoint of kind openai or ollama, and keeps one
 * row flagged is_active as the current provider. Every public entry point first runs ensureSeeded.
 * On an empty table, that method imports the legacy ai.* keys from the setting table, or inserts a
 * default Ollama row, and then deletes those keys. Reads go straight to the database except
 * current(), which serves a cached active row. save, delete and activateQuietly clear that cache
 * so the next current() reads it again. Writes are synchronized on the instance, the same monitor
 * that ensureSeeded locks.
 */
package com.galbevio.ai;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import com.galbevio.store.SettingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <h2>AI 供应商注册表</h2>
 * 一行 = 一个供应商；接入能力由 kind 决定（openai / ollama），名称仅用于显示。
 * 同一时刻只有一行为 ✦（is_active=1），{@link #current()} 返回它。
 *
 * <p><b>懒迁移</b>：表首次访问时若为空，优先从 {@code setting} 表里旧的 {@code ai.*} 平铺键迁出各行；
 * 都没有则种一行默认 Ollama。迁移完成后旧平铺键从 {@code setting} 表删除。</p>
 *
 * <p>{@link #current()} 找不到 ✦ 行时自动激活排序最前者。</p>
 */
@Service
public class AiProviderService {

    private static final Logger log = LoggerFactory.getLogger(AiProviderService.class);

    /** 两种接入通道：OpenAI 兼容网关 / Ollama 原生接口。 */
    public static final String KIND_OPENAI = "openai";
    public static final String KIND_OLLAMA = "ollama";

    private final Db db;
    private final SettingService settings;
    /**
     * Set once the table is known to be non-empty or has been seeded; it is volatile so that the
     * unlocked first check in ensureSeeded sees a write made under the lock by another thread.
     */
    private volatile boolean seeded;
    /** current() 的热缓存：保存、切换、删除后清空，保证修改立刻生效。 */
    private volatile AiProvider activeCache;

    /**
     * 一条供应商记录。
     * @param id       主键
     * @param name     名称（标签显示）
     * @param kind     接入通道：openai | ollama
     * @param baseUrl  服务地址
     * @param apiKey   密钥，可为空
     * @param model    默认模型名
     * @param active   ✦——是否为当前供应商
     * @param sort     列表显示顺序（小的靠前）
     */
    public record AiProvider(String id, String name, String kind, String baseUrl,
                             String apiKey, String model, boolean active, int sort) {}

    public AiProviderService(Db db, SettingService settings) {
        this.db = db;
        this.settings = settings;
    }

    public List<AiProvider> list() {
        ensureSeeded();
        List<AiProvider> out = new ArrayList<>();
        // The active row comes first, then rows by sort and creation time, so the list shows the
        // current provider at the top.
        for (Map<String, Object> r : db.query("SELECT * FROM ai_provider ORDER BY is_active DESC, sort ASC, created_at ASC")) {
            out.add(row(r));
        }
        return out;
    }

    /**
     * 当前供应商 = 唯一 ✦（is_active=1）。缺失时兜底：取排序最前的一行并打上 ✦。
     * 一行都没有才抛错。
     */
    public AiProvider current() {
        ensureSeeded();
        // The volatile field is read once into a local, so a concurrent clear between the null
        // check and the return cannot make this method return null.
        AiProvider cached = activeCache;
        if (cached != null) {
            return cached;
        }
        Map<String, Object> r = db.queryOne("SELECT * FROM ai_provider WHERE is_active=1 LIMIT 1");
        if (r == null) {
            // With no active row, this falls back to the lowest sort value and makes that row
            // active; rows with equal sort are ordered by created_at.
            r = db.queryOne("SELECT * FROM ai_provider ORDER BY sort ASC, created_at ASC LIMIT 1");
            if (r != null) {
                activateQuietly(Json.str(r, "id"));
            }
        }
        if (r == null) {
            throw new IllegalStateException("尚未配置 AI 供应商（AI 页 → AI 引擎 → 新增供应商）");
        }
        AiProvider p = row(r);
        // In the fallback path r was read before activateQuietly ran, so its is_active is still 0
        // and it is returned uncached; the next call finds the flagged row with the first query
        // and caches it.
        if (p.active()) {
            activeCache = p;
        }
        return p;
    }

    public AiProvider get(String id) {
        ensureSeeded();
        Map<String, Object> r = db.queryOne("SELECT * FROM ai_provider WHERE id=?", id);
        return r == null ? null : row(r);
    }

    /** 新增 / 更新一行供应商。id 为空 → 新建；id 不存在 → 抛错。返回新建/更新后的完整记录。 */
    public synchronized AiProvider save(String id, Map<String, Object> body) {
        ensureSeeded();
        // Each field is trimmed, so whitespace-only input counts as empty for the checks below;
        // kind is lower-cased, so "OpenAI" is accepted as openai.
        String name = Json.str(body, "name").trim();
        String kind = Json.str(body, "kind").trim().toLowerCase();
        String baseUrl = Json.str(body, "baseUrl").trim();
        String apiKey = Json.str(body, "apiKey").trim();
        String model = Json.str(body, "model").trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("供应商名称不能为空");
        }
        if (!KIND_OPENAI.equals(kind) && !KIND_OLLAMA.equals(kind)) {
            throw new IllegalArgumentException("kind 只支持 openai / ollama");
        }
        if (baseUrl.isEmpty()) {
            throw new IllegalArgumentException("服务地址不能为空");
        }

        String now = Db.now();
        // A blank id means insert; a non-blank id must already exist, and updating it never
        // changes is_active or sort.
        if (id != null && !id.isBlank()) {
            Map<String, Object> exist = db.queryOne("SELECT id,is_active FROM ai_provider WHERE id=?", id);
            if (exist == null) {
                throw new IllegalArgumentException("供应商不存在: " + id);
            }
            db.update("UPDATE ai_provider SET name=?,kind=?,base_url=?,api_key=?,model=?,updated_at=? WHERE id=?",
                    name, kind, baseUrl, apiKey, model, now, id);
            // The cache is cleared even when this row is not the active one, because it may hold
            // this row's old fields.
            activeCache = null;
            return get(id);
        }

        // 新建：id 由后端生成（短 uuid 8 字符），新行排在末尾
        String newId = UUID.randomUUID().toString().substring(0, 8);
        // sort is the current row count, so with three rows the new one gets sort 3; new rows
        // start inactive, so the current provider does not change.
        int sort = db.query("SELECT id FROM ai_provider").size();
        db.update("INSERT INTO ai_provider(id,name,kind,base_url,api_key,model,is_active,sort,created_at,updated_at) VALUES(?,?,?,?,?,?,0,?,?,?)",
                newId, name, kind, baseUrl, apiKey, model, sort, now, now);
        log.info("AI 供应商已新增: {} ({})", name, kind);
        return get(newId);
    }

    /** 设为 ✦（唯一所有者）：其余一律摘掉。 */
    public synchronized void activate(String id) {
        ensureSeeded();
        if (db.queryOne("SELECT id FROM ai_provider WHERE id=?", id) == null) {
            throw new IllegalArgumentException("供应商不存在: " + id);
        }
        activateQuietly(id);
    }

    /** 删除一行；若删的是 ✦，自动把排序最前的补成 ✦。 */
    public synchronized void delete(String id) {
        ensureSeeded();
        Map<String, Object> exist = db.queryOne("SELECT id,is_active FROM ai_provider WHERE id=?", id);
        if (exist == null) {
            throw new IllegalArgumentException("供应商不存在: " + id);
        }
        db.update("DELETE FROM ai_provider WHERE id=?", id);
        activeCache = null;
        // Only deleting the active row needs a replacement; the pick uses the same sort and
        // created_at order as current().
        if (Json.str(exist, "is_active").equals("1")) {
            Map<String, Object> next = db.queryOne("SELECT id FROM ai_provider ORDER BY sort ASC, created_at ASC LIMIT 1");
            if (next != null) {
                activateQuietly(Json.str(next, "id"));
            }
        }
    }

    /** 对外总览：{provider(名称), model}；无可用供应商时两项皆为空串。 */
    public Map<String, String> summary() {
        // Any failure, including the IllegalStateException from an empty table, yields two empty
        // strings instead of an error.
        try {
            AiProvider p = current();
            return Map.of("provider", p.name(), "model", p.model());
        } catch (Exception e) {
            return Map.of("provider", "", "model", "");
        }
    }

    // --------- 内部 ---------

    /** 把 id 设为唯一 ✦；不校验存在性。 */
    private void activateQuietly(String id) {
        // Clearing every flag before setting one keeps at most one active row; if id matches no
        // row, no row stays active and current() later picks the first by sort.
        db.update("UPDATE ai_provider SET is_active=0");
        db.update("UPDATE ai_provider SET is_active=1, updated_at=? WHERE id=?", Db.now(), id);
        activeCache = null;
    }

    /**
     * Json.str reads each column as text, so is_active is compared to "1" and sort is parsed back
     * to an int.
     */
    private AiProvider row(Map<String, Object> r) {
        return new AiProvider(
                Json.str(r, "id"), Json.str(r, "name"), Json.str(r, "kind"),
                Json.str(r, "base_url"), Json.str(r, "api_key"), Json.str(r, "model"),
                Json.str(r, "is_active").equals("1"), parseSort(Json.str(r, "sort")));
    }

    private static int parseSort(String s) {
        try {
            // Any parse failure gives sort 0 instead of failing the whole row mapping.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 整张表为空时触发一次：从旧 ai.* 平铺键懒迁移，都没有则种 Ollama 默认行。
     * 迁移成功后把旧平铺键从 setting 表删除。用双检锁保证只执行一次。
     */
    private void ensureSeeded() {
        // This is the fast path without locking once seeding is done; the second check under the
        // lock stops two threads that both saw false from seeding twice.
        if (seeded) {
            return;
        }
        synchronized (this) {
            if (seeded) {
                return;
            }
            // A non-empty table means there is nothing to migrate, and the legacy keys are left in
            // place.
            if (!db.query("SELECT id FROM ai_provider LIMIT 1").isEmpty()) {
                seeded = true;
                return;
            }
            String now = Db.now();
            String legacyProvider = legacySetting("ai.provider");
            String ollamaBase = legacySetting("ai.ollama.baseUrl");
            String ollamaModel = legacySetting("ai.ollama.model");
            String openaiBase = legacySetting("ai.openai.baseUrl");
            String openaiKey = legacySetting("ai.openai.apiKey");
            String openaiModel = legacySetting("ai.openai.model");

            // 旧平铺键里一项实质内容都没有 → 种一行 Ollama 默认
            boolean hasLegacy = !ollamaBase.isEmpty() || !ollamaModel.isEmpty()
                    || !openaiBase.isEmpty() || !openaiKey.isEmpty() || !openaiModel.isEmpty();
            if (!hasLegacy) {
                insert("p-ollama", "Ollama（本地）", KIND_OLLAMA, "http://127.0.0.1:11434",
                        "", "qwen2.5:7b", KIND_OLLAMA.equals(legacyProvider) || legacyProvider.isEmpty(), 0, now);
                seeded = true;
                log.info("AI 供应商首屏：无旧配置，已种默认 Ollama 行");
                return;
            }

            // 旧平铺键各自有内容 → 各迁一行。✦ = 旧 ai.provider 所选的那一行
            int sort = 0;
            // Each kind gets a row when any of its own keys is set; for example, only
            // ai.openai.apiKey set yields one openai row with an empty base URL and model. sort++
            // numbers the rows 0 and 1 in insertion order.
            if (!ollamaBase.isEmpty() || !ollamaModel.isEmpty()) {
                insert(newId(), "Ollama（本地）", KIND_OLLAMA, ollamaBase, "", ollamaModel,
                        KIND_OLLAMA.equals(legacyProvider), sort++, now);
            }
            if (!openaiBase.isEmpty() || !openaiKey.isEmpty() || !openaiModel.isEmpty()) {
                insert(newId(), "OpenAI 兼容", KIND_OPENAI, openaiBase, openaiKey, openaiModel,
                        KIND_OPENAI.equals(legacyProvider), sort++, now);
            }
            // ✦ 兜底：无任何 is_active=1 时把排序最前那行补上
            if (db.queryOne("SELECT id FROM ai_provider WHERE is_active=1") == null) {
                Map<String, Object> first = db.queryOne("SELECT id FROM ai_provider ORDER BY sort ASC LIMIT 1");
                if (first != null) {
                    activateQuietly(Json.str(first, "id"));
                }
            }
            // 迁移完成 → 旧平铺键从 setting 删除
            for (String key : List.of("ai.provider", "ai.ollama.baseUrl", "ai.ollama.model",
                    "ai.openai.baseUrl", "ai.openai.apiKey", "ai.openai.model")) {
                db.update("DELETE FROM setting WHERE skey=?", key);
            }
            // The setting cache may still hold the deleted keys, so it is cleared as well.
            settings.invalidate();  // setting 缓存一起刷掉
            seeded = true;
            // sort now equals the number of rows migrated here, one or two.
            log.info("AI 供应商懒迁移完成：{} 行（旧平铺键已清除）", sort);
        }
    }

    private String legacySetting(String key) {
        Map<String, Object> row = db.queryOne("SELECT svalue FROM setting WHERE skey=?", key);
        // A missing key reads as an empty string, which the checks above treat as not set.
        return row == null ? "" : Json.str(row, "svalue").trim();
    }

    private static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private void insert(String id, String name, String kind, String baseUrl, String apiKey,
                        String model, boolean active, int sort, String now) {
        db.update("INSERT INTO ai_provider(id,name,kind,base_url,api_key,model,is_active,sort,created_at,updated_at)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?)",
                id, name, kind, baseUrl, apiKey, model, active ? 1 : 0, sort, now, now);
    }
}
