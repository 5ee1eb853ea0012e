package com.galbevio.share;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galbevio.api.ApiRevisions;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import com.galbevio.ui.UiBaselinesService;
import com.galbevio.ui.UiPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 项目资产包导出/导入（ZIP）。
 *
 * <p>只移动、不转换：用户的接口/文件夹/环境/数据集/用例/流/套件/Mock/笔记打成 JSON，
 * 历史（run/mock_request_log）不带——接收方自己跑的新数据。资产内的 apiId/caseId/envId/
 * datasetId 是源库 id，跨库后需在导入时按资产 id 重映射，否则引用全断。
 *
 * <p>包格式 {@code pylon-project-package}，ZIP 内一个 {@code manifest.json} + 每张表一份
 * {@code <table>.json}（数组），外加 {@code baselines/} 下的基准图。
 *
 * <p>合并粒度 {@link MergeMode}（按项目级选）：
 * <ul>
 *   <li>{@code update}：同名（mock_rule 按 method+path）覆盖，无则新增。</li>
 *   <li>{@code skip}：同名跳过、无则新增——只补全没有的。</li>
 *   <li>{@code copy}：同名时另建新 id 并给资产名加「（副本）」——同模板多份共存。</li>
 * </ul>
 */
@Service
public class ProjectPackageService {

    public static final String FORMAT = "pylon-project-package";

    private final Db db;

    public ProjectPackageService(Db db) {
        this.db = db;
    }

    /** 把项目导出成 ZIP 字节。 */
    public byte[] exportPackage(String projectId) {
        Map<String, Object> project = db.queryOne("SELECT * FROM project WHERE id=?", projectId);
        if (project == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);

        Map<String, List<Map<String, Object>>> data = collect(projectId);

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("format", FORMAT);
        manifest.put("tool", "pylon");
        manifest.put("projectName", Json.str(project, "name"));
        manifest.put("projectDescription", Json.str(project, "description"));
        manifest.put("projectSuccessRule", Json.str(project, "success_rule"));
        manifest.put("projectDefaultAuth", Json.str(project, "default_auth"));
        manifest.put("exportedAt", Db.now());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (var e : data.entrySet()) counts.put(e.getKey(), e.getValue().size());
        // baselines 资产（参考基准图）：文件数也写进 manifest.assets。
        List<Path> baselineFiles = listBaselineFiles(projectId);
        counts.put("baselines", baselineFiles.size());
        manifest.put("assets", counts);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos, StandardCharsets.UTF_8)) {
            putEntry(zos, "manifest.json", pretty(manifest));
            for (var e : data.entrySet()) {
                putEntry(zos, e.getKey() + ".json", Json.M.writeValueAsString(e.getValue()));
            }
            for (Path f : baselineFiles) {
                putEntry(zos, "baselines/" + f.getFileName(), Files.readAllBytes(f));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bos.toByteArray();
    }

    /** 列出项目下所有基准图文件（.png），即将打进项目包。 */
    private static List<Path> listBaselineFiles(String projectId) {
        Path dir = UiPaths.baselineDir(projectId);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".png"))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private Map<String, List<Map<String, Object>>> collect(String projectId) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        out.put("folders", db.query("SELECT * FROM folder WHERE project_id=? AND deleted=0 ORDER BY sort", projectId));
        out.put("apis", db.query("SELECT * FROM api_def WHERE project_id=? AND deleted=0 ORDER BY sort, created_at", projectId));
        // api_example 通过 api_id 子查询取出项目下全部示例
        List<Map<String, Object>> examples = db.query(
                "SELECT * FROM api_example WHERE api_id IN (SELECT id FROM api_def WHERE project_id=? AND deleted=0) ORDER BY created_at",
                projectId);
        out.put("examples", examples);
        out.put("environments", db.query("SELECT * FROM environment WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId));
        // 小程序自动化目标（account/ticket 明文随包带）
        out.put("targets", db.query("SELECT * FROM mp_target WHERE project_id=? ORDER BY created_at", projectId));
        out.put("datasets", db.query("SELECT * FROM dataset WHERE project_id=? ORDER BY created_at", projectId));
        out.put("cases", db.query("SELECT * FROM test_case WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId));
        out.put("flows", db.query("SELECT * FROM flow_def WHERE project_id=? ORDER BY created_at", projectId));
        out.put("suites", db.query("SELECT * FROM suite WHERE project_id=? ORDER BY created_at", projectId));
        out.put("mocks", db.query("SELECT * FROM mock_rule WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId));
        out.put("notes", db.query("SELECT * FROM project_note WHERE project_id=? AND deleted=0 ORDER BY updated_at", projectId));
        return out;
    }

    // ───────────────────────── 导入（合并） ─────────────────────────

    /**
     * 导入合并。
     *
     * @param zipBytes      项目包 ZIP 字节
     * @param targetProjectId 合并到已有项目 id；为空则新建项目
     * @param mode          合并粒度 update/skip/copy
     * @param overrideName  新建项目时指定名字；为空用包内的
     * @return 导入摘要 {project, counts{created, updated, skipped, copied}, baselines}
     */
    public Map<String, Object> importPackage(byte[] zipBytes, String targetProjectId, String mode, String overrideName) {
        Map<String, String> files = readZip(zipBytes);
        String manifestText = files.get("manifest.json");
        if (manifestText == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "非 Pylon 项目包（缺 manifest.json）");
        }
        Map<String, Object> manifest = Json.map(manifestText);
        if (!FORMAT.equals(String.valueOf(manifest.get("format")))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包格式不识别: " + manifest.get("format"));
        }

        Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();
        for (String asset : ASSETS) lists.put(asset, readList(files.get(asset + ".json")));
        Map<String, byte[]> binaries = readBinaries(zipBytes);

        MergeMode m = MergeMode.parse(mode);
        ImportResult r = new ImportResult();
        Map<String, Object> out = new LinkedHashMap<>();

        db.transact(() -> mergeInto(out, r, lists, m, targetProjectId, overrideName, manifest));

        // 事务之外写 baselines PNG（磁盘不进事务）。
        out.put("baselines", importBaselines(binaries, out, m));
        return out;
    }

    // ───────────────────────── 内部：合并 ─────────────────────────

    private static final List<String> ASSETS = List.of(
            "folders", "apis", "examples", "environments", "targets", "datasets", "cases",
            "flows", "suites", "mocks", "notes");

    /** 带软删列 deleted 的表：命中探测只看未删除行。 */
    private static final Set<String> SOFT_DELETED = Set.of(
            "folder", "api_def", "environment", "test_case", "project_note");

    private void mergeInto(Map<String, Object> out, ImportResult r,
                           Map<String, List<Map<String, Object>>> lists, MergeMode m,
                           String targetProjectId, String overrideName, Map<String, Object> manifest) {
        // 1) 决定目标项目
        String projectId;
        if (targetProjectId == null || targetProjectId.isBlank()) {
            String name = (overrideName == null || overrideName.isBlank())
                    ? String.valueOf(manifest.getOrDefault("projectName", "导入项目"))
                    : overrideName.trim();
            if (name.isBlank()) name = "导入项目";
            projectId = UUID.randomUUID().toString().substring(0, 8);
            // success_rule + default_auth 一并带上，否则新项目丢规则
            db.update("INSERT INTO project(id,name,description,success_rule,default_auth,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                    projectId, name, str(manifest, "projectDescription"), str(manifest, "projectSuccessRule"),
                    str(manifest, "projectDefaultAuth"), Db.now(), Db.now());
        } else {
            if (db.queryOne("SELECT id FROM project WHERE id=?", targetProjectId) == null) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + targetProjectId);
            }
            projectId = targetProjectId;
        }

        // 目标项目现有资产的自然键索引（skip/update 命中判定），每表只查一次。
        // name 类资产按 name/title；mock_rule 按 (method,path)。
        Map<String, Map<String, String>> nameIndex = new LinkedHashMap<>(); // table → (name → id)
        Map<String, String> mockIndex = prefetchMockIndex(projectId);

        // 2) 按依赖顺序写入资产，记录 旧 id→目标 id 映射，驱动后续资产的引用改写。
        Map<String, String> folderMap = new LinkedHashMap<>();
        List<String> newFolderIds = new ArrayList<>();
        for (Map<String, Object> row : lists.get("folders")) {
            String oldId = str(row, "id");
            String existingId = existingIdOf("folder", "name", projectId, str(row, "name"), nameIndex);
            String targetId = m.apply("folder", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE folder SET sort=?,updated_at=? WHERE id=?",
                            num(src.get("sort")), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO folder(id,project_id,parent_id,name,sort,created_at,updated_at,auth,common_headers,base_url_prefix) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "parent_id"), str(src, "name"), num(src.get("sort")),
                            Db.now(), Db.now(), str(src, "auth"), str(src, "common_headers"), str(src, "base_url_prefix")));
            if (targetId != null) {
                folderMap.put(oldId, targetId);
                if (!targetId.equals(existingId)) newFolderIds.add(targetId); // 新插入的才需重映射 parent_id
            }
            registerIfNew(nameIndex, "folder", str(row, "name"), existingId, targetId); // 让本批后续同名资产命中刚新建的
        }
        remapParents("folder", newFolderIds, folderMap);

        Map<String, String> apiMap = new LinkedHashMap<>();
        Set<String> newApiIds = new HashSet<>();
        for (Map<String, Object> row : lists.get("apis")) {
            String oldId = str(row, "id");
            String existingId = existingIdOf("api_def", "name", projectId, str(row, "name"), nameIndex);
            String targetId = m.apply("api_def", str(row, "name"), existingId, row, r,
                    (src, dupId) -> {
                        // update 命中时留版本（变了才存）。
                        Map<String, Object> before = db.queryOne("SELECT * FROM api_def WHERE id=?", dupId);
                        db.update("UPDATE api_def SET folder_id=?,method=?,url=?,headers=?,query=?,body_type=?,body=?,auth=?,pre_script=?,post_script=?,asserts=?,req_schema=?,status=?,description=?,kind=?,timeout_seconds=?,updated_at=? WHERE id=?",
                                folderMap.getOrDefault(str(src, "folder_id"), ""), str(src, "method"), str(src, "url"), str(src, "headers"),
                                str(src, "query"), str(src, "body_type"), str(src, "body"), str(src, "auth"), str(src, "pre_script"),
                                str(src, "post_script"), str(src, "asserts"), str(src, "req_schema"), str(src, "status"),
                                str(src, "description"), str(src, "kind"), intOf(src, "timeout_seconds"), Db.now(), dupId);
                        ApiRevisions.archiveIfChanged(db, before, db.queryOne("SELECT * FROM api_def WHERE id=?", dupId), "import", "项目包合并覆盖");
                    },
                    (src, newId) -> db.update("INSERT INTO api_def(id,project_id,folder_id,name,method,url,headers,query,body_type,body,auth,pre_script,post_script,asserts,req_schema,status,description,kind,timeout_seconds,sort,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            newId, projectId, folderMap.getOrDefault(str(src, "folder_id"), ""), str(src, "name"), str(src, "method"),
                            str(src, "url"), str(src, "headers"), str(src, "query"), str(src, "body_type"), str(src, "body"),
                            str(src, "auth"), str(src, "pre_script"), str(src, "post_script"), str(src, "asserts"), str(src, "req_schema"),
                            str(src, "status"), str(src, "description"), str(src, "kind"), intOf(src, "timeout_seconds"), 999999, Db.now(), Db.now()));
            if (targetId != null) apiMap.put(oldId, targetId);
            if (targetId != null && !targetId.equals(existingId)) newApiIds.add(targetId); // 仅新建的 api 带入示例
            registerIfNew(nameIndex, "api_def", str(row, "name"), existingId, targetId);
        }
        // api_example 依赖其所属 api：用映射的新 id 直接关联（无需独立映射表）
        for (Map<String, Object> row : lists.get("examples")) {
            String apiId = apiMap.get(str(row, "api_id"));
            if (apiId == null || !newApiIds.contains(apiId)) continue;
            db.update("INSERT INTO api_example(id,api_id,name,request,response,created_at) VALUES(?,?,?,?,?,?)",
                    UUID.randomUUID().toString().substring(0, 8), apiId, str(row, "name"),
                    str(row, "request"), str(row, "response"), Db.now());
            r.count(r.created, "api_example");
        }

        // environment 按同名命中，parent_id 重映射到本批新建 env。
        Map<String, String> envMap = new LinkedHashMap<>();
        List<String> newEnvIds = new ArrayList<>();
        for (Map<String, Object> row : lists.get("environments")) {
            String oldId = str(row, "id");
            String existingId = existingIdOf("environment", "name", projectId, str(row, "name"), nameIndex);
            String targetId = m.apply("environment", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE environment SET variables=?,base_url=?,updated_at=? WHERE id=?",
                            str(src, "variables"), str(src, "base_url"), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO environment(id,project_id,name,variables,parent_id,base_url,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), str(src, "variables"), str(src, "parent_id"),
                            str(src, "base_url"), Db.now(), Db.now()));
            if (targetId != null) {
                envMap.put(oldId, targetId);
                if (!targetId.equals(existingId)) newEnvIds.add(targetId);
            }
            registerIfNew(nameIndex, "environment", str(row, "name"), existingId, targetId);
        }
        remapParents("environment", newEnvIds, envMap);

        Map<String, String> datasetMap = new LinkedHashMap<>();
        for (Map<String, Object> row : lists.get("datasets")) {
            String oldId = str(row, "id");
            String existingId = existingIdOf("dataset", "name", projectId, str(row, "name"), nameIndex);
            String targetId = m.apply("dataset", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE dataset SET content=?,updated_at=? WHERE id=?",
                            str(src, "content"), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO dataset(id,project_id,name,content,created_at,updated_at) VALUES(?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), str(src, "content"), Db.now(), Db.now()));
            if (targetId != null) datasetMap.put(oldId, targetId);
            registerIfNew(nameIndex, "dataset", str(row, "name"), existingId, targetId);
        }

        // 小程序自动化目标（account/ticket 明文随包）
        for (Map<String, Object> row : lists.get("targets")) {
            String existingId = existingIdOf("mp_target", "name", projectId, str(row, "name"), nameIndex);
            String targetId = m.apply("mp_target", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE mp_target SET mode=?,cli_path=?,project_path=?,ws_endpoint=?,auto_port=?,account=?,ticket=?,trust_project=?,active=?,launch_timeout_ms=?,updated_at=? WHERE id=?",
                            str(src,"mode").isBlank()?"launch":str(src,"mode"), str(src,"cli_path"), str(src,"project_path"), str(src,"ws_endpoint"),
                            intOf(src,"auto_port",0), str(src,"account"), str(src,"ticket"),
                            intOf(src,"trust_project",0), intOf(src,"active",0), intOf(src,"launch_timeout_ms",60000), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO mp_target(id,project_id,name,mode,cli_path,project_path,ws_endpoint,auto_port,account,ticket,trust_project,active,launch_timeout_ms,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src,"name"), str(src,"mode").isBlank()?"launch":str(src,"mode"), str(src,"cli_path"), str(src,"project_path"), str(src,"ws_endpoint"),
                            intOf(src,"auto_port",0), str(src,"account"), str(src,"ticket"),
                            intOf(src,"trust_project",0), intOf(src,"active",0), intOf(src,"launch_timeout_ms",60000), Db.now(), Db.now()));
            // targets 的 id 不进 map（无引用），但要 registerIfNew 防同批重名多建。
            registerIfNew(nameIndex, "mp_target", str(row, "name"), existingId, targetId);
        }

        Map<String, String> caseMap = new LinkedHashMap<>();
        for (Map<String, Object> row : lists.get("cases")) {
            String oldId = str(row, "id");
            String existingId = existingIdOf("test_case", "name", projectId, str(row, "name"), nameIndex);
            String steps = rewriteSteps(str(row, "steps"), apiMap, caseMap);
            String datasetId = datasetMap.getOrDefault(str(row, "dataset_id"), "");
            String targetId = m.apply("test_case", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE test_case SET steps=?,dataset=?,dataset_id=?,updated_at=? WHERE id=?",
                            steps, str(src, "dataset"), datasetId, Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO test_case(id,project_id,name,steps,dataset,dataset_id,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), steps, str(src, "dataset"), datasetId, Db.now(), Db.now()));
            if (targetId != null) caseMap.put(oldId, targetId);
            registerIfNew(nameIndex, "test_case", str(row, "name"), existingId, targetId);
        }

        for (Map<String, Object> row : lists.get("flows")) {
            String existingId = existingIdOf("flow_def", "name", projectId, str(row, "name"), nameIndex);
            String steps = rewriteSteps(str(row, "steps"), apiMap, null);
            String targetId = m.apply("flow_def", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE flow_def SET steps=?,description=?,generated_by_ai=?,updated_at=? WHERE id=?",
                            steps, str(src, "description"), num(src.get("generated_by_ai")), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO flow_def(id,project_id,name,description,steps,generated_by_ai,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), str(src, "description"), steps, num(src.get("generated_by_ai")), Db.now(), Db.now()));
            registerIfNew(nameIndex, "flow_def", str(row, "name"), existingId, targetId);
        }

        for (Map<String, Object> row : lists.get("suites")) {
            String existingId = existingIdOf("suite", "name", projectId, str(row, "name"), nameIndex);
            String caseIds = rewriteJsonArrayRefs(str(row, "case_ids"), caseMap);
            String envId = envMap.getOrDefault(str(row, "env_id"), "");
            String targetId = m.apply("suite", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE suite SET case_ids=?,env_id=?,description=?,updated_at=? WHERE id=?",
                            caseIds, envId, str(src, "description"), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO suite(id,project_id,name,description,case_ids,env_id,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), str(src, "description"), caseIds, envId, Db.now(), Db.now()));
            registerIfNew(nameIndex, "suite", str(row, "name"), existingId, targetId);
        }

        // mock_rule 命中键是 (method,path)，用预取的索引判定命中。
        for (Map<String, Object> row : lists.get("mocks")) {
            String mockKey = str(row, "method") + "\u0000" + str(row, "path");
            String existingId = mockIndex.get(mockKey);
            String targetId = m.apply("mock_rule", str(row, "name"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE mock_rule SET name=?,status_code=?,response_headers=?,response_body=?,delay_ms=?,enabled=?,updated_at=? WHERE id=?",
                            str(src, "name"), num(src.get("status_code")), str(src, "response_headers"), str(src, "response_body"),
                            num(src.get("delay_ms")), num(src.get("enabled")), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO mock_rule(id,project_id,name,method,path,status_code,response_headers,response_body,delay_ms,enabled,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "name"), str(src, "method"), str(src, "path"), num(src.get("status_code")),
                            str(src, "response_headers"), str(src, "response_body"), num(src.get("delay_ms")),
                            num(src.get("enabled")), Db.now(), Db.now()));
            // 本批新建的登记进索引，防同批重复 (method,path) 多建。
            if (existingId == null && targetId != null) mockIndex.put(mockKey, targetId);
        }

        for (Map<String, Object> row : lists.get("notes")) {
            String existingId = existingIdOf("project_note", "title", projectId, str(row, "title"), nameIndex);
            String targetId = m.apply("project_note", str(row, "title"), existingId, row, r,
                    (src, dupId) -> db.update("UPDATE project_note SET kind=?,content=?,source=?,updated_at=? WHERE id=?",
                            str(src, "kind"), str(src, "content"), str(src, "source"), Db.now(), dupId),
                    (src, newId) -> db.update("INSERT INTO project_note(id,project_id,kind,title,content,source,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                            newId, projectId, str(src, "kind"), str(src, "title"), str(src, "content"), str(src, "source"), Db.now(), Db.now()));
            registerIfNew(nameIndex, "project_note", str(row, "title"), existingId, targetId);
        }

        out.put("project", db.queryOne("SELECT * FROM project WHERE id=?", projectId));
        out.put("counts", r.summary());
    }

    /** 合并模式。命中现有 vs 无怎么处理，由 {@link #apply} 分发写动作。 */
    enum MergeMode {
        UPDATE,   // 命中覆盖，无则插入
        SKIP,     // 命中跳过，无则插入
        COPY;     // 命中时另建新 id（名字自动加「（副本）」），无则插入

        static MergeMode parse(String raw) {
            if (raw == null || raw.isBlank()) return UPDATE;
            try { return MergeMode.valueOf(raw.trim().toUpperCase()); }
            catch (IllegalArgumentException e) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "mode 需为 update/skip/copy: " + raw);
            }
        }

        /** 按 mode 写一条资产，返回实际写入的目标 id（供后续资产引用重映射）。
         *  未命中一律插入；命中时 UPDATE 覆盖、SKIP 跳过、COPY 换新 id + 名字加「（副本）」。
         *  updateWriter/insertWriter 由调用方注入具体 UPDATE/INSERT SQL。 */
        String apply(String table, String name, String existingId,
                     Map<String, Object> src, ImportResult r,
                     Writer updateWriter, Writer insertWriter) {
            try {
                if (existingId == null) {
                    String newId = UUID.randomUUID().toString().substring(0, 8);
                    insertWriter.write(src, newId);
                    r.count(r.created, table);
                    return newId;
                }
                // 命中已有
                switch (this) {
                    case UPDATE -> { updateWriter.write(src, existingId); r.count(r.updated, table); return existingId; }
                    case SKIP   -> { r.count(r.skipped, table); return existingId; }
                    case COPY   -> {
                        Map<String, Object> copy = new LinkedHashMap<>(src);
                        copy.put(nameKey(table), name + "（副本）");
                        String newId = UUID.randomUUID().toString().substring(0, 8);
                        insertWriter.write(copy, newId);
                        r.count(r.copied, table);
                        return newId;
                    }
                }
                return existingId;
            } catch (Exception e) {
                throw new IllegalStateException("导入 " + table + " 失败: " + e.getMessage(), e);
            }
        }

        private static String nameKey(String table) {
            // project_note 用 title 记名；其余用 name。
            return "project_note".equals(table) ? "title" : "name";
        }
    }

    /** 合并统计：表 → 新建/覆盖/跳过/副本 的数量。用于导入摘要反馈。 */
    static class ImportResult {
        final Map<String, Integer> created = new LinkedHashMap<>();
        final Map<String, Integer> updated  = new LinkedHashMap<>();
        final Map<String, Integer> skipped   = new LinkedHashMap<>();
        final Map<String, Integer> copied    = new LinkedHashMap<>();

        void count(Map<String, Integer> bucket, String table) {
            bucket.merge(table, 1, Integer::sum);
        }

        Map<String, Object> summary() {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("created", new LinkedHashMap<>(created));
            s.put("updated", new LinkedHashMap<>(updated));
            s.put("skipped", new LinkedHashMap<>(skipped));
            s.put("copied",  new LinkedHashMap<>(copied));
            return s;
        }
    }

    /** 注入写动作的函数式接口（INSERT 和 UPDATE 各自的 SQL）。 */
    @FunctionalInterface
    interface Writer { void write(Map<String, Object> src, String targetId) throws Exception; }

    // ── 帮助方法 ──

    /** 命中探测：按 (projectId, name) 查 id，每表首次调用时建索引并缓存在 nameIndex。
     *  nameCol 指该表记名字段（name/title）。 */
    private String existingIdOf(String table, String nameCol, String projectId, String name,
                                Map<String, Map<String, String>> nameIndex) {
        if (name == null || name.isBlank()) return null;
        return nameIndex.computeIfAbsent(table, t -> {
            Map<String, String> idx = new LinkedHashMap<>();
            for (Map<String, Object> row : db.query(
                    "SELECT id," + nameCol + " FROM " + t + " WHERE project_id=?"
                            + (SOFT_DELETED.contains(t) ? " AND deleted=0" : ""), projectId)) {
                String n = str(row, nameCol);
                if (!n.isBlank()) idx.putIfAbsent(n, String.valueOf(row.get("id")));
            }
            return idx;
        }).get(name);
    }

    /** 写完后把新建的 (table, name)→id 登记进索引（让下一个同名资产能命中本批新建项）。 */
    private static void registerIfNew(Map<String, Map<String, String>> nameIndex,
                                      String table, String name, String existingId, String newId) {
        if (existingId == null && newId != null && name != null && !name.isBlank()) {
            Map<String, String> idx = nameIndex.get(table);
            if (idx != null) idx.put(name, newId);
        }
    }

    /** 预取 mock_rule 命中索引：(method + path) → id。 */
    private Map<String, String> prefetchMockIndex(String projectId) {
        Map<String, String> idx = new LinkedHashMap<>();
        for (Map<String, Object> row : db.query(
                "SELECT id,method,path FROM mock_rule WHERE project_id=? AND deleted=0", projectId)) {
            idx.putIfAbsent(str(row, "method") + "\u0000" + str(row, "path"), String.valueOf(row.get("id")));
        }
        return idx;
    }

    /** 用 idMap 重写本批新建资产的 parent_id（folder/env 树）。仅 newIds（新建的）需要；
     *  复用既有 id 的 parent_id 已指向正确目标，不必改。 */
    private void remapParents(String table, List<String> newIds, Map<String, String> idMap) {
        for (String id : newIds) {
            Map<String, Object> row = db.queryOne("SELECT parent_id FROM " + table + " WHERE id=?", id);
            if (row == null) continue;
            String pid = String.valueOf(row.getOrDefault("parent_id", ""));
            if (pid.isBlank()) continue;
            String mapped = idMap.get(pid);
            db.update("UPDATE " + table + " SET parent_id=? WHERE id=?", mapped == null ? "" : mapped, id);
        }
    }

    private String rewriteSteps(String stepsJson, Map<String, String> apiMap, Map<String, String> caseMap) {
        try {
            List<Map<String, Object>> steps = Json.M.readValue(stepsJson.isBlank() ? "[]" : stepsJson,
                    new TypeReference<List<Map<String, Object>>>() {});
            for (Map<String, Object> s : steps) {
                remap(s, "apiId", apiMap);
                remap(s, "caseId", caseMap);
            }
            return Json.M.writeValueAsString(steps);
        } catch (Exception e) { return stepsJson; }
    }

    private static void remap(Map<String, Object> obj, String key, Map<String, String> map) {
        if (map == null || map.isEmpty()) return;
        Object v = obj.get(key);
        if (v != null && map.containsKey(String.valueOf(v))) obj.put(key, map.get(String.valueOf(v)));
    }

    private String rewriteJsonArrayRefs(String arrayJson, Map<String, String> map) {
        try {
            List<Object> raw = Json.M.readValue(arrayJson.isBlank() ? "[]" : arrayJson,
                    new TypeReference<List<Object>>() {});
            List<String> out = new ArrayList<>();
            for (Object o : raw) {
                String mapped = map.get(String.valueOf(o));
                if (mapped != null) out.add(mapped);
            }
            return Json.M.writeValueAsString(out);
        } catch (Exception e) { return "[]"; }
    }

    private static Map<String, String> readZip(byte[] bytes) {
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // baselines/<name>.png 是合法条目，由 readBinaries 单独读——这里跳过 JSON 白名单校验。
                if (name.startsWith("baselines/")) continue;
                // 防路径穿越
                if (!name.endsWith(".json") || name.contains("/") || name.contains("\\")) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包含非法路径: " + name);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                zis.transferTo(bos);
                files.put(name, bos.toString(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包解析失败: " + ex.getMessage());
        }
        return files;
    }

    /** 读 baselines/ 下的 PNG 条目。非法路径直接拒绝，防穿越。 */
    private static Map<String, byte[]> readBinaries(byte[] bytes) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        final long MAX_BASELINE = 20L * 1024 * 1024;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.startsWith("baselines/") && name.endsWith(".png")) {
                    String base = name.substring("baselines/".length());
                    if (base.contains("/") || base.contains("\\") || base.isBlank()) {
                        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包含非法基线路径: " + name);
                    }
                    byte[] data = zis.readNBytes((int) MAX_BASELINE + 1);
                    if (data.length > MAX_BASELINE) continue;   // 过大的跳过（其余 PNG 正常还原）
                    out.put(base, data);
                }
            }
        } catch (IOException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包解析失败: " + ex.getMessage());
        }
        return out;
    }

    private int importBaselines(Map<String, byte[]> binaries, Map<String, Object> out, MergeMode m) {
        if (binaries.isEmpty()) return 0;
        // 目标项目 id 取自 out.project（新建或合并目标）。
        Object project = out.get("project");
        String projectId = project instanceof Map<?, ?> p ? String.valueOf(p.get("id")) : "";
        if (projectId.isBlank()) return 0;

        UiBaselinesService svc = baselines;
        if (svc == null) return 0;
        int count = 0;
        for (var e : binaries.entrySet()) {
            String raw = e.getKey().endsWith(".png") ? e.getKey().substring(0, e.getKey().length() - 4) : e.getKey();
            String name = UiBaselinesService.sanitizeName(raw);
            try {
                // copy 模式撞名改存为「<name>-copy」。
                if (m == MergeMode.COPY && Files.exists(UiPaths.baselineDir(projectId).resolve(name + ".png"))) {
                    name = UiBaselinesService.sanitizeName(name + "-copy");
                }
                svc.save(projectId, name, e.getValue());
                count++;
            } catch (RuntimeException primary) {
                // 跳过坏 PNG，继续后面的——一份坏图不该掀翻整包。
            }
        }
        return count;
    }

    private UiBaselinesService baselines;

    @Autowired(required = false)
    public void setBaselines(UiBaselinesService baselines) {
        this.baselines = baselines;
    }

    private static void putEntry(ZipOutputStream zos, String name, String content) throws IOException {
        putEntry(zos, name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void putEntry(ZipOutputStream zos, String name, byte[] content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content);
        zos.closeEntry();
    }

    private static String pretty(Map<String, Object> manifest) {
        try { return Json.M.writerWithDefaultPrettyPrinter().writeValueAsString(manifest); }
        catch (Exception e) { throw new IllegalStateException("manifest 序列化失败", e); }
    }

    private static List<Map<String, Object>> readList(String json) {
        if (json == null || json.isBlank()) return List.of();
        try { return Json.M.readValue(json, new TypeReference<List<Map<String, Object>>>() {}); }
        catch (Exception e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目包数据损坏: " + e.getMessage()); }
    }

    private static String str(Map<String, Object> row, String col) {
        Object v = row.get(col);
        return v == null ? "" : String.valueOf(v);
    }

    private static int intOf(Map<String, Object> row, String col) {
        Object v = row.get(col);
        return (v instanceof Number n) ? Math.max(0, Math.min(600, n.intValue())) : 0;
    }

    private static long num(Object v) {
        return (v instanceof Number n) ? n.longValue() : 0L;
    }

    /** 取 int，Boolean 记 1/0，无/坏值用 fallback（区别于 intOf 的 0-600 超时截断）。 */
    private static int intOf(Map<String, Object> row, String col, int fallback) {
        Object v = row.get(col);
        if (v instanceof Number n) return n.intValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v == null || String.valueOf(v).isBlank()) return fallback;
        try { return Integer.parseInt(String.valueOf(v).trim()); } catch (NumberFormatException e) { return fallback; }
    }
}
