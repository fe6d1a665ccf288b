CREATE TABLE IF NOT EXISTS compute (
    id BIGINT NOT NULL PRIMARY KEY,
    form_id BIGINT,
    table_id VARCHAR(255),
    business_id VARCHAR(64),
    var VARCHAR(255),
    var_type INT,
    var_full_name VARCHAR(255),
    var_value TEXT,
    reference_value_map TEXT,
    expression TEXT,
    original_expression TEXT,
    reference_var TEXT,
    create_time DATETIME,
    update_time DATETIME,
    deleted BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS compute_temp (
    id BIGINT NOT NULL PRIMARY KEY,
    form_id BIGINT,
    table_id VARCHAR(255),
    business_id VARCHAR(64),
    var VARCHAR(255),
    var_type INT,
    var_full_name VARCHAR(255),
    var_value TEXT,
    reference_value_map TEXT,
    expression TEXT,
    original_expression TEXT,
    reference_var TEXT,
    create_time DATETIME,
    update_time DATETIME,
    deleted BOOLEAN DEFAULT FALSE
);
