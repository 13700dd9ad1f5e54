-- OAuth clients and groups belong to the platform: the service only reads them.
CREATE TABLE IF NOT EXISTS oauth_clients (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  client_id VARCHAR(255) NOT NULL UNIQUE,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS user_groups (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  project BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE IF NOT EXISTS webhooks (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  client BIGINT NOT NULL REFERENCES oauth_clients (id),
  name VARCHAR(255),
  url VARCHAR(2000) NOT NULL,
  events VARCHAR(2000),
  group_names VARCHAR(2000),
  project_names VARCHAR(2000),
  object VARCHAR(16) NOT NULL,
  format VARCHAR(16) NOT NULL,
  server BOOLEAN NOT NULL,
  insecure_ssl BOOLEAN NOT NULL,
  status VARCHAR(16) NOT NULL,
  created TIMESTAMP NOT NULL,
  modified TIMESTAMP NOT NULL
);
