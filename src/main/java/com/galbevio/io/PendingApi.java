package com.galbevio.io;

/**
 * 导入管线内部候选：transfer 解包后的类型化形态，供事务内落库。
 */
record PendingApi(String folder, String name, String method, String url, String headers, String query,
                  String bodyType, String body, String auth) {
}
