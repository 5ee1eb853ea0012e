/*
 * Turns names starting with $ into freshly generated values for API testing: timestamps, UUIDs,
 * random numbers and strings, contact-style data, dates and named counters. eval matches the name
 * against fixed names and name(args) forms in a set order, then delegates to small generators that
 * share one SecureRandom. Parse errors and invalid arguments end in null rather than an exception,
 * so callers can treat null as unresolved. The only shared mutable state is the per-name serial
 * counters, which last for the life of the class; dryRun lets a caller preview values without
 * advancing them.
 */
package com.galbevio.core.util;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 接口测试用的动态变量: 每次求值生成当前值.
 */
public final class DynamicVars {

    /**
     * One SecureRandom instance feeds every generator below.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** {@code $randomName} 使用的姓和名. */
    private static final List<String> SURNAMES =
            List.of("王", "李", "张", "刘", "陈", "杨", "赵", "黄", "周", "吴", "徐", "孙", "林", "何", "郭", "罗");
    private static final List<String> GIVEN_NAMES =
            List.of("伟", "芳", "娜", "敏", "静", "磊", "军", "洋", "勇", "艳", "杰", "涛", "明", "超", "秀英", "国强",
                    "建国", "晓东", "雨欣", "子涵");

    /** 随机邮箱使用的域名. */
    private static final List<String> EMAIL_DOMAINS =
            List.of("example.com", "test.com", "pylon.local", "mail.test");

    private static final String ALPHA_LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String ALNUM = ALPHA_LOWER + "0123456789";

    private DynamicVars() {
    }

    /**
     * 求值一个动态变量 (以 {@code $} 开头); 不认识或参数无效时返回 null.
     */
    public static String eval(String name) {
        // The public entry always advances serial counters; the dry-run form is package-private.
        return eval(name, false);
    }

    /**
     * 同 {@link #eval(String)}; {@code dryRun} 为 true 时 {@code $serial(...)} 返回 {@code "0"}, 不推进计数器.
     */
    static String eval(String name, boolean dryRun) {
        // Null and names without a leading $ are rejected before any matching.
        if (name == null || !name.startsWith("$")) {
            return null;
        }
        // Exceptions from parsing are caught below and turned into null, for example a non-numeric
        // $randomString(abc) or an offset too large for a long.
        try {
            if ("$timestamp".equals(name)) {
                return String.valueOf(Instant.now().getEpochSecond());
            }
            if ("$timestampMs".equals(name)) {
                return String.valueOf(System.currentTimeMillis());
            }
            if ("$isoTimestamp".equals(name)) {
                return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
            }
            if ("$uuid".equals(name) || "$guid".equals(name)) {
                return UUID.randomUUID().toString();
            }
            if ("$uuidNoDash".equals(name)) {
                return UUID.randomUUID().toString().replace("-", "");
            }
            if ("$randomBoolean".equals(name)) {
                return String.valueOf(RANDOM.nextBoolean());
            }
            if ("$randomPhone".equals(name)) {
                return randomPhone();
            }
            if ("$randomEmail".equals(name)) {
                return randomEmail();
            }
            if ("$randomName".equals(name)) {
                return randomName();
            }
            if ("$randomId".equals(name)) {
                return randomId();
            }
            if ("$randomIP".equals(name)) {
                return randomIp();
            }
            if ("$randomMAC".equals(name)) {
                return randomMac();
            }
            // Exact names are tested before their (args) forms, and the bare $randomInt uses the
            // inclusive range 0 to 1000.
            if ("$randomInt".equals(name)) {
                return randomInt("0,1000");
            }
            if (name.startsWith("$randomInt(") && name.endsWith(")")) {
                return randomInt(name.substring("$randomInt(".length(), name.length() - 1));
            }
            if ("$randomString".equals(name)) {
                return randomString(16);
            }
            if (name.startsWith("$randomString(") && name.endsWith(")")) {
                // A non-numeric length throws NumberFormatException, which is caught as null; a
                // length out of range gets null from randomString.
                return randomString(Integer.parseInt(
                        name.substring("$randomString(".length(), name.length() - 1).trim()));
            }
            if (name.startsWith("$randomHex(") && name.endsWith(")")) {
                return randomHex(name.substring("$randomHex(".length(), name.length() - 1).trim());
            }
            if ("$randomHex".equals(name)) {
                return randomHex("16");
            }
            if (name.startsWith("$serial(") && name.endsWith(")")) {
                String arg = name.substring("$serial(".length(), name.length() - 1);
                // In dry-run mode the argument is never parsed, so even an invalid serial spec
                // yields "0".
                return dryRun ? "0" : nextSerial(arg);
            }
            if ("$randomFloat".equals(name)) {
                return randomFloat("0,1");
            }
            if (name.startsWith("$randomFloat(") && name.endsWith(")")) {
                return randomFloat(name.substring("$randomFloat(".length(), name.length() - 1));
            }
            if ("$randomDate".equals(name)) {
                return randomDate(0);
            }
            if (name.startsWith("$randomDate(") && name.endsWith(")")) {
                return randomDate(Integer.parseInt(
                        name.substring("$randomDate(".length(), name.length() - 1).trim()));
            }
            // 带偏移的时间戳, 如 $timestamp+3600 / $timestampMs-1000
            String tsOffset = offsetSuffix(name, "$timestamp");
            if (tsOffset != null) {
                return String.valueOf(Instant.now().getEpochSecond() + Long.parseLong(tsOffset));
            }
            String tsmOffset = offsetSuffix(name, "$timestampMs");
            if (tsmOffset != null) {
                return String.valueOf(System.currentTimeMillis() + Long.parseLong(tsmOffset));
            }
            // Any other $ name, including a misspelt one, is unknown and yields null.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析 {@code base+N} / {@code base-N} 形式的偏移.
     *
     * @param name 变量名
     * @param base 基础名 (如 {@code $timestamp})
     * @return 带符号的偏移文本, 如 {@code "+3600"} / {@code "-3600"}; 不匹配时返回 {@code null}
     */
    private static String offsetSuffix(String name, String base) {
        // Example: $timestamp-300 with base $timestamp leaves rest -300, whose tail 300 is all
        // digits, so -300 is returned and Long.parseLong accepts the sign. Both $timestamp+ and
        // $timestamp+1a return null.
        if (!name.startsWith(base)) {
            return null;
        }
        String rest = name.substring(base.length());
        if (rest.length() < 2 || rest.charAt(0) != '+' && rest.charAt(0) != '-') {
            return null;
        }
        String num = rest.substring(1);
        if (num.isEmpty() || !num.chars().allMatch(Character::isDigit)) {
            return null;
        }
        return rest;
    }

    /** 可用变量名列表. */
    public static List<String> names() {
        return List.of("$timestamp", "$timestamp+3600", "$timestampMs",
                "$isoTimestamp", "$uuid", "$guid", "$uuidNoDash", "$randomInt(min,max)", "$randomFloat(min,max)",
                "$randomString(16)", "$randomHex(16)", "$serial(uid)", "$serial(no,1000)", "$randomPhone", "$randomEmail", "$randomName",
                "$randomId", "$randomIP", "$randomMAC", "$randomDate", "$randomDate(30)", "$randomBoolean");
    }

    // 各序列名对应的计数器
    private static final ConcurrentHashMap<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    /**
     * 递增序列: {@code name} 从 1 开始, {@code name,start} 从 {@code start} 开始.
     * 名称为空或超过 64 字、起始值无效时返回 null.
     */
    private static String nextSerial(String args) {
        // Without a comma the whole argument is the key, untrimmed. With a comma, the key is
        // trimmed and the text after the first comma must parse as a long.
        String key = args;
        long start = 1;
        int comma = args.indexOf(',');
        if (comma >= 0) {
            key = args.substring(0, comma).trim();
            String startText = args.substring(comma + 1).trim();
            if (startText.isEmpty()) {
                return null;
            }
            try {
                start = Long.parseLong(startText);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (key.isEmpty() || key.length() > 64) {
            return null;
        }
        // 计数器初值为 start-1, 首次递增后即为 start
        final long base = start;
        // computeIfAbsent creates a counter only on a key's first use, so a start value given
        // later for an existing key is ignored. Example: $serial(no,1000) yields 1000 and then
        // 1001, and a later $serial(no,5) yields 1002.
        AtomicLong counter = SERIALS.computeIfAbsent(key, k -> new AtomicLong(base - 1));
        return String.valueOf(counter.incrementAndGet());
    }

    /** 日期偏移上限 (天). */
    private static final int MAX_DATE_OFFSET_DAYS = 36500;

    // 闭区间 [min,max] 内的随机整数, 两端顺序可颠倒
    private static String randomInt(String args) {
        // Only the first and last comma-separated parts are read, so a single number such as 5
        // gives min = max = 5. Example: 10,3 is swapped to 3..10, and nextInt(3, 11) covers 3
        // through 10. With max at Integer.MAX_VALUE, max + 1 overflows, nextInt throws, and eval
        // returns null.
        String[] parts = args.split(",");
        int min = Integer.parseInt(parts[0].trim());
        int max = Integer.parseInt(parts[parts.length - 1].trim());
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return String.valueOf(RANDOM.nextInt(min, max + 1));
    }

    // [min,max) 内的随机小数, 保留两位
    private static String randomFloat(String args) {
        // Parts are read the same way as in randomInt. Example: 1,5 gives 1 + 4 × r with r in
        // [0,1), formatted to two decimals; rounding can make the text equal max, as 4.999 prints
        // as 5.00.
        String[] parts = args.split(",");
        double min = Double.parseDouble(parts[0].trim());
        double max = Double.parseDouble(parts[parts.length - 1].trim());
        if (min > max) {
            double tmp = min;
            min = max;
            max = tmp;
        }
        double value = min + (max - min) * RANDOM.nextDouble();
        return String.format("%.2f", value);
    }

    // 长度 1~64 的 [a-z0-9] 随机串
    private static String randomString(int n) {
        // n is either eval's parsed argument or the fixed 12 or 16; a value outside 1..64 gives
        // null.
        if (n < 1 || n > 64) {
            return null;
        }
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    // 长度 1~128 的小写十六进制串
    private static String randomHex(String arg) {
        // Unlike randomString, this method parses the argument itself, so a non-numeric length
        // throws here and eval turns that into null.
        int n = Integer.parseInt(arg.trim());
        if (n < 1 || n > 128) {
            return null;
        }
        String hex = "0123456789abcdef";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(hex.charAt(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    // 东八区今天加 offsetDays 天的 ISO 日期 (YYYY-MM-DD)
    private static String randomDate(int offsetDays) {
        // The result is not random: it is today's date in UTC+8 shifted by offsetDays, with the
        // shift limited to ±36500 days. Example: offset -1 gives yesterday's date in that zone.
        if (Math.abs(offsetDays) > MAX_DATE_OFFSET_DAYS) {
            return null;
        }
        return LocalDate.now(ZoneOffset.ofHours(8))
                .plusDays(offsetDays)
                .format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    // 随机 IPv4, 首段和末段取 1~254
    private static String randomIp() {
        // First and last octets avoid 0 and 255 by using 1 + nextInt(254), while the middle octets
        // span 0 to 255.
        return (1 + RANDOM.nextInt(254)) + "." + RANDOM.nextInt(256) + "." + RANDOM.nextInt(256) + "."
                + (1 + RANDOM.nextInt(254));
    }

    // 冒号分隔的小写十六进制 MAC 地址
    private static String randomMac() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Each of the six bytes prints as two zero-padded lowercase hex digits, so 10 becomes
            // 0a.
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    // 1[3-9] 开头的 11 位手机号
    private static String randomPhone() {
        // The second digit is drawn from 3 to 9, and nine more digits follow, for 11 digits in
        // total.
        StringBuilder sb = new StringBuilder("1").append("3456789".charAt(RANDOM.nextInt(7)));
        for (int i = 0; i < 9; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    // 8 位小写字母数字的本地部分, 首字符为字母
    private static String randomEmail() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        // A leading digit is replaced with a random letter, so the local part always starts with a
        // letter.
        if (Character.isDigit(sb.charAt(0))) {
            sb.setCharAt(0, ALPHA_LOWER.charAt(RANDOM.nextInt(ALPHA_LOWER.length())));
        }
        return sb.append('@')
                .append(EMAIL_DOMAINS.get(RANDOM.nextInt(EMAIL_DOMAINS.size())))
                .toString();
    }

    // 姓 + 名
    private static String randomName() {
        // The surname and the given name are picked independently, and given names may be one or
        // two characters long.
        return SURNAMES.get(RANDOM.nextInt(SURNAMES.size()))
                + GIVEN_NAMES.get(RANDOM.nextInt(GIVEN_NAMES.size()));
    }

    // 12 位随机字母数字串
    private static String randomId() {
        return randomString(12);
    }
}
