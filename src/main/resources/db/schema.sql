-- 底座数据库表结构（MySQL / MariaDB）；log_success 与 log_error 由程序启动时创建
CREATE TABLE IF NOT EXISTS deploynode (
  deployNodeID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serviceURL varchar(255) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS t_application (
  app_id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  app_name varchar(255) DEFAULT NULL,
  app_show_id varchar(255) DEFAULT NULL,
  app_show_secret varchar(255) DEFAULT NULL,
  app_code_rule varchar(16) DEFAULT NULL,
  app_log varchar(255) DEFAULT NULL,
  app_token_effective int DEFAULT NULL,
  active_duration int DEFAULT NULL,
  app_code_effective int DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS t_application_login (
  app_id int DEFAULT NULL,
  app_token varchar(64) DEFAULT NULL,
  app_effective datetime DEFAULT NULL,
  session_id varchar(64) DEFAULT NULL,
  request_time datetime DEFAULT NULL,
  app_code varchar(16) DEFAULT NULL,
  app_code_expire datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS t_user (
  user_id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_name varchar(255) DEFAULT NULL,
  user_pwd varchar(255) DEFAULT NULL,
  user_token varchar(64) DEFAULT NULL,
  user_status int DEFAULT NULL,
  signInTime datetime DEFAULT NULL,
  LogoutTime datetime DEFAULT NULL,
  token_valid_time datetime DEFAULT NULL,
  token_valid_duration int DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS t_auth (
  auth_id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  app_id int DEFAULT NULL,
  auth_name varchar(255) DEFAULT NULL,
  auth_type int DEFAULT NULL,
  up_auth_id int DEFAULT NULL,
  auth_ident varchar(255) DEFAULT NULL,
  auth_status int DEFAULT NULL,
  auth_comment varchar(255) DEFAULT NULL,
  show_type int DEFAULT NULL,
  show_icon varchar(255) DEFAULT NULL,
  show_index int DEFAULT NULL,
  is_link int DEFAULT NULL,
  route_info varchar(255) DEFAULT NULL,
  file_link varchar(255) DEFAULT NULL,
  queryTemplateID int DEFAULT NULL,
  is_show int DEFAULT NULL,
  code varchar(255) DEFAULT NULL,
  queryparams text,
  serviceID int DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS serviceinfo (
  serviceID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serviceName varchar(255) DEFAULT NULL,
  serviceDescribe varchar(255) DEFAULT NULL,
  serviceType int DEFAULT NULL,
  workId int DEFAULT NULL,
  runState int DEFAULT NULL,
  lastactive datetime DEFAULT NULL,
  loopCount int DEFAULT NULL,
  frequencyCount int DEFAULT NULL,
  frequencyUnit int DEFAULT NULL,
  taskType int DEFAULT NULL,
  cronExpress varchar(64) DEFAULT NULL,
  taskValid datetime DEFAULT NULL,
  taskInvalid datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS calculation_library (
  library_id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  service_id int DEFAULT NULL,
  library_type int DEFAULT NULL,
  library_sort int DEFAULT NULL,
  datasource_id int DEFAULT NULL,
  computing_expression text,
  is_exec text,
  event varchar(2) DEFAULT NULL,
  sourceObjectName varchar(255) DEFAULT NULL,
  parmIndex varchar(255) DEFAULT NULL,
  pollNumber int DEFAULT NULL,
  `fetch` varchar(16) DEFAULT NULL,
  routingKey varchar(255) DEFAULT NULL,
  exchangeName varchar(255) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS datasourceinfo (
  dataSourceID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  connectConfig text
);

CREATE TABLE IF NOT EXISTS appService (
  app_id int DEFAULT NULL,
  serviceID int DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS t_user_group_auth (
  user_id int DEFAULT NULL,
  auth_id int DEFAULT NULL,
  queryTemplateColumnSetID int DEFAULT NULL,
  row_auth varchar(255) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS belowSet (
  auth_id int DEFAULT NULL,
  nextRule varchar(255) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS querytemplatecolumnset (
  queryTemplateColumnSetID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serviceOutPutId int DEFAULT NULL,
  columnName varchar(255) DEFAULT NULL,
  columnLabel varchar(255) DEFAULT NULL,
  columnDescribe varchar(255) DEFAULT NULL
);
