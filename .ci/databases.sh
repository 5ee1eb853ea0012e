# CI：装起 PostgreSQL 与 MariaDB（无 systemd），建测试库与账号，导出 ServerDatabaseKindTest 读的 PYLON_TEST_* 变量。
# 由 .ci/run 在 apt-get update 之后 source；可重复执行。某个服务装不上或起不来只打印提示、不导出它的变量
# （对应测试按 Assumptions 跳过），不让整个 CI 失败。
pylon_ci_pg() {
    service postgresql start >/dev/null || return 1
    for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
    runuser -u postgres -- psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname='pylon'" | grep -q 1 \
        || runuser -u postgres -- psql -qc "CREATE ROLE pylon LOGIN PASSWORD 'pylon'" || return 1
    runuser -u postgres -- psql -qtAc "SELECT 1 FROM pg_database WHERE datname='pylon_test'" | grep -q 1 \
        || runuser -u postgres -- createdb -O pylon -E UTF8 -T template0 pylon_test || return 1
    export PYLON_TEST_PG_URL="jdbc:postgresql://127.0.0.1:5432/pylon_test?stringtype=unspecified"
    export PYLON_TEST_PG_USER=pylon PYLON_TEST_PG_PASSWORD=pylon
}
pylon_ci_mysql() {
    service mariadb start >/dev/null || return 1
    mariadb -e "CREATE DATABASE IF NOT EXISTS pylon_test CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
        CREATE USER IF NOT EXISTS 'pylon'@'localhost' IDENTIFIED BY 'pylon';
        CREATE USER IF NOT EXISTS 'pylon'@'127.0.0.1' IDENTIFIED BY 'pylon';
        GRANT ALL ON pylon_test.* TO 'pylon'@'localhost';
        GRANT ALL ON pylon_test.* TO 'pylon'@'127.0.0.1';" || return 1
    export PYLON_TEST_MYSQL_URL="jdbc:mysql://127.0.0.1:3306/pylon_test"
    export PYLON_TEST_MYSQL_USER=pylon PYLON_TEST_MYSQL_PASSWORD=pylon
}
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends postgresql mariadb-server >/dev/null \
    || echo "PostgreSQL/MariaDB 安装失败：跳过对应的数据库测试" >&2
pylon_ci_pg || echo "PostgreSQL 未就绪：跳过 PostgreSQL 迁移测试" >&2
pylon_ci_mysql || echo "MariaDB 未就绪：跳过 MySQL 迁移测试" >&2
