#!/usr/bin/env bash
# Stand-in for the repository database (not available here): sets up, on the local PostgreSQL,
# the repository user and database named by the sample configuration, the tables behind the
# stand-in driver's procedures and the seed rows (CORE version and mode, a random emkey, the view
# user). Run as root or as postgres; safe to run again (the emkey and stored rows are kept).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
conf="$here/../src/main/oracle_home/sysman/config/emoms.properties"
prop() { sed -n "s/^$1=//p" "$2" | tr -d '\r'; }
user=$(prop oracle.sysman.eml.mntr.emdRepUser "$conf" | tr '[:upper:]' '[:lower:]')
pwd=$(prop oracle.sysman.eml.mntr.emdRepPwd "$conf")
db=$(prop oracle.sysman.eml.mntr.emdRepSID "$conf")
version=$(prop oracle.sysman.eml.app "$here/../src/main/resources/oracle/sysman/emSDK/util/jdk/versions.properties")
if [ "$(id -un)" = postgres ]; then pg=(psql); else pg=(runuser -u postgres -- psql); fi
cd /
"${pg[@]}" -q -v ON_ERROR_STOP=1 -v user="$user" -v pwd="$pwd" -v db="$db" -d postgres <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('ALTER ROLE %I PASSWORD %L', :'user', :'pwd') \gexec
SELECT 'CREATE ROLE mgmt_view LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'mgmt_view') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
"${pg[@]}" -q -v ON_ERROR_STOP=1 -v user="$user" -v version="$version" -d "$db" <<'SQL'
SET client_min_messages = warning;
SET ROLE :"user";
CREATE TABLE IF NOT EXISTS mgmt_versions (component_name text PRIMARY KEY, version text NOT NULL, component_mode text NOT NULL);
INSERT INTO mgmt_versions VALUES ('CORE', :'version', 'CENTRAL')
  ON CONFLICT (component_name) DO UPDATE SET version = EXCLUDED.version, component_mode = EXCLUDED.component_mode;
CREATE OR REPLACE VIEW v$mystat AS SELECT pg_backend_pid() AS sid, 1 AS rownum;
-- the emkey (32 bytes) and its verifier; emkey is null while the key is removed from the repository
CREATE TABLE IF NOT EXISTS mgmt_emkey (id int PRIMARY KEY CHECK (id = 1), emkey bytea, verifier bytea NOT NULL);
INSERT INTO mgmt_emkey SELECT 1, k, sha256(k) FROM (SELECT decode(md5(random()::text) || md5(random()::text), 'hex') AS k) s
  ON CONFLICT (id) DO NOTHING;
CREATE TABLE IF NOT EXISTS mgmt_agent_keys (agent_host text, agent_port text, agent_key text NOT NULL, PRIMARY KEY (agent_host, agent_port));
CREATE TABLE IF NOT EXISTS mgmt_ipw (ipw_index text PRIMARY KEY, ipw_md5 text NOT NULL, description text, ipw_type text NOT NULL, expiry date);
CREATE TABLE IF NOT EXISTS mgmt_ca (id int PRIMARY KEY CHECK (id = 1), ca_key bytea NOT NULL, ca_pwd text, ca_cert bytea NOT NULL);
CREATE TABLE IF NOT EXISTS mgmt_loader_perf (logged_at timestamptz NOT NULL DEFAULT now(), oms_name text, module text, name text, value bigint, duration bigint);
CREATE TABLE IF NOT EXISTS mgmt_view_user_creds (id int PRIMARY KEY CHECK (id = 1), view_user text NOT NULL, view_pwd text NOT NULL);
GRANT SELECT ON ALL TABLES IN SCHEMA public TO mgmt_view;
RESET ROLE;
SELECT md5(random()::text) AS view_pwd \gset
ALTER ROLE mgmt_view PASSWORD :'view_pwd';
INSERT INTO mgmt_view_user_creds VALUES (1, 'MGMT_VIEW', :'view_pwd')
  ON CONFLICT (id) DO UPDATE SET view_pwd = EXCLUDED.view_pwd;
SQL
echo "repository stand-in ready: database $db, user $user"
