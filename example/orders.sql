-- The example's table shape: a Hologres table "orders" with its hidden columns, and its binlog topic.
DROP TABLE IF EXISTS orders, orders_holobinlog;
CREATE TABLE orders (id int PRIMARY KEY, name text, price numeric(10, 2), ts timestamp, day date,
	hg_shard_id int, hg_binlog_lsn bigint);
CREATE TABLE orders_holobinlog (hg_shard_id int, hg_binlog_lsn bigint, hg_binlog_event_type bigint,
	hg_binlog_timestamp_us bigint, id int, name text, price numeric(10, 2), ts timestamp, day date);
