-- ---------------------------------------------------------------------------------------------
-- System tables of the e-form platform for MySQL/MariaDB (db_Type "mysql"), with the seed rows a
-- first start needs. Loaded by bin/db.sh into the database `eform`.
--
-- * The code spells table names in several cases (TemplateClassDefine_sys / templateClassDefine_sys,
--   SystemUser / systemuser ...), so the server must run with lower_case_table_names=1.
-- * InnoDB everywhere: several managers use setAutoCommit(false) + rollback.
-- * Ids are not AUTO_INCREMENT: every insert supplies the id itself (IFNULL(max(Id),0)+1, a value
--   from Form_Sequence, or a GUID string).
-- * Text blobs (TemplateDefine_sys.HtmlContent ...) are decoded with Configuration.getSaveEncoding();
--   keep it equal to the connection's characterEncoding.
-- ---------------------------------------------------------------------------------------------

SET NAMES utf8mb4;
SET FOREIGN_KEY_CHECKS = 0;

-- =============================================================================================
-- 1. Users, organisations, roles, rights
-- =============================================================================================

CREATE TABLE SystemUser (
  UserId            INT           NOT NULL,
  LoginId           VARCHAR(50)   NOT NULL,
  Password          VARCHAR(100)  NULL,
  Name              VARCHAR(100)  NULL,
  Sex               INT           NULL,
  OrganizeId        INT           NULL,
  OrganizeFullName  VARCHAR(500)  NULL,
  Contact           VARCHAR(200)  NULL,
  UserType          INT           NULL,
  Email             VARCHAR(100)  NULL,
  OfficePhone       VARCHAR(50)   NULL,
  Mobile            VARCHAR(50)   NULL,
  ExpireDate        DATE          NULL,
  Creator           VARCHAR(50)   NULL,
  CreateTime        DATETIME      NULL,
  State             INT           NOT NULL DEFAULT 1,
  AdminRightBit     INT           NOT NULL DEFAULT 0,
  AdminRange        VARCHAR(1000) NULL,
  Description       VARCHAR(500)  NULL,
  LastLoginTime     DATETIME      NULL,
  DisplayOrder      INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (UserId),
  UNIQUE KEY UK_SystemUser_LoginId (LoginId),
  KEY IX_SystemUser_OrganizeId (OrganizeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Organization (
  OrganizeId   INT           NOT NULL,
  ParentId     INT           NOT NULL DEFAULT 0,
  Name         VARCHAR(200)  NULL,
  Hierarchy    VARCHAR(255)  NULL,
  Type         INT           NULL,
  Principal    VARCHAR(100)  NULL,
  LinkMan      VARCHAR(100)  NULL,
  Contact      VARCHAR(200)  NULL,
  Address      VARCHAR(500)  NULL,
  OrganLevel   VARCHAR(50)   NULL,
  Description  VARCHAR(500)  NULL,
  PRIMARY KEY (OrganizeId),
  KEY IX_Organization_Hierarchy (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleDefine (
  RoleId       INT           NOT NULL,
  RoleName     VARCHAR(100)  NULL,
  SystemMark   VARCHAR(50)   NULL,
  Description  VARCHAR(500)  NULL,
  PRIMARY KEY (RoleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleClassDefine (
  Id         INT           NOT NULL,
  ParentId   INT           NOT NULL DEFAULT 0,
  Name       VARCHAR(100)  NULL,
  Hierarchy  VARCHAR(255)  NULL,
  ResId      VARCHAR(100)  NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Role_RoleClassDefine (
  ClassId  INT NOT NULL,
  RoleId   INT NOT NULL,
  PRIMARY KEY (ClassId, RoleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE UserRoleDefine (
  RoleId      INT          NOT NULL,
  LoginId     VARCHAR(50)  NOT NULL,
  SystemMark  VARCHAR(50)  NULL,
  PRIMARY KEY (RoleId, LoginId),
  KEY IX_UserRoleDefine_LoginId (LoginId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- EntityType 1: EntityIdentifier is a LoginId; 3: an OrganizeId as text.
CREATE TABLE ResourceRightDefine (
  ResourceId        INT          NOT NULL,
  SystemMark        VARCHAR(50)  NOT NULL,
  EntityIdentifier  VARCHAR(50)  NOT NULL,
  EntityType        INT          NOT NULL,
  RightBit          INT          NOT NULL DEFAULT 0,
  InheritRightBit   INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (ResourceId, SystemMark, EntityIdentifier, EntityType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleMaintRightDefine (
  RoleId            INT          NOT NULL,
  SystemMark        VARCHAR(50)  NOT NULL,
  EntityIdentifier  VARCHAR(50)  NOT NULL,
  EntityType        INT          NOT NULL,
  RightBit          INT          NOT NULL DEFAULT 0,
  InheritRightBit   INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (RoleId, SystemMark, EntityIdentifier, EntityType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The function / menu tree.
CREATE TABLE ResourceDefine (
  Id            INT           NOT NULL,
  ParentId      INT           NOT NULL DEFAULT 0,
  Name          VARCHAR(200)  NULL,
  Hierarchy     VARCHAR(255)  NULL,
  Url           VARCHAR(500)  NULL,
  ResourceIcon  VARCHAR(200)  NULL,
  AccessMethod  INT           NULL,
  Creator       VARCHAR(50)   NULL,
  CreateTime    DATETIME      NULL,
  SystemMark    VARCHAR(50)   NULL,
  IsApp         INT           NULL,
  Description   VARCHAR(500)  NULL,
  PRIMARY KEY (Id),
  KEY IX_ResourceDefine_Hierarchy (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Publishing extension of ResourceDefine (Id = ResourceDefine.Id).
CREATE TABLE ResourceDefine_ext (
  Id               INT           NOT NULL,
  InfoView_Id      INT           NULL,
  StylePath        VARCHAR(255)  NULL,
  ItemTemplateUrl  VARCHAR(255)  NULL,
  FileName         VARCHAR(255)  NULL,
  RecordNumber     INT           NULL,
  PageNumber       INT           NULL,
  Times            VARCHAR(50)   NULL,
  LastIssueTime    DATETIME      NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ResRightTypeDefine (
  ResourceId   INT           NOT NULL,
  SystemMark   VARCHAR(50)   NULL,
  SequenceId   INT           NOT NULL,
  RightName    VARCHAR(100)  NULL,
  RightBit     INT           NULL,
  CreatMethod  INT           NULL,
  RightClass   INT           NULL,
  PRIMARY KEY (ResourceId, SequenceId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Default right types, copied into ResRightTypeDefine for every new resource. May stay empty.
CREATE TABLE GeneralRightTypeDefine (
  Id          INT           NOT NULL,
  RightName   VARCHAR(100)  NULL,
  RightBit    INT           NULL,
  RightClass  INT           NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- System functions; Type 1 rows are the administrator right bits (SystemData.getSystemFunction()).
CREATE TABLE SysItemDefine (
  Name          VARCHAR(100)  NULL,
  ResId         INT           NOT NULL,
  BitValue      INT           NOT NULL,
  Type          INT           NOT NULL,
  Icon1         VARCHAR(200)  NULL,
  Icon2         VARCHAR(200)  NULL,
  Description   VARCHAR(500)  NULL,
  DisplayOrder  INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (Type, ResId, BitValue)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mail settings of a user (mail module); a user delete removes its rows by UserId (a LoginId).
CREATE TABLE UserMailParameter_user (
  UserId  VARCHAR(50)  NOT NULL,
  KEY IX_UserMailParameter_user_UserId (UserId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 2. Form / template metadata
-- =============================================================================================

CREATE TABLE TemplateDefine_sys (
  Temp_Id           INT            NOT NULL,
  Class_Id          INT            NULL,
  TemplateName      VARCHAR(200)   NULL,
  AccessMethod      VARCHAR(50)    NULL,
  HtmlContent       LONGBLOB       NULL,
  DataRetrRule      LONGTEXT       NULL,
  ComponentDefine   LONGTEXT       NULL,
  VariableDefine    TEXT           NULL,
  InputParameter    TEXT           NULL,
  CacheTime         INT            NULL DEFAULT 0,
  AccessCondition   TEXT           NULL,
  Status            INT            NOT NULL DEFAULT 0,
  AddDataRetrRule   LONGTEXT       NULL,
  IsEntrance        INT            NULL DEFAULT 0,
  SubmitTarget      VARCHAR(100)   NULL,
  Formular          TEXT           NULL,
  ItemTypePosition  INT            NULL DEFAULT 0,
  CompileContent    LONGBLOB       NULL,
  RoleId            VARCHAR(1000)  NULL,
  RowRight          VARCHAR(1000)  NULL,
  AppName           VARCHAR(100)   NULL,
  IsNeedLogin       INT            NULL DEFAULT 0,
  BindingMode       INT            NULL DEFAULT 0,
  ImportSource      VARCHAR(64)    NULL,
  PRIMARY KEY (Temp_Id),
  KEY IX_TemplateDefine_sys_Class_Id (Class_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateFieldDefine_sys (
  Temp_Id         INT            NOT NULL,
  Id              INT            NOT NULL,
  Field_Id        INT            NULL,
  Add_Field_Id    INT            NULL,
  DisChinaName    VARCHAR(200)   NULL,
  FormCtrlType    VARCHAR(50)    NULL,
  FormCtrlName    VARCHAR(100)   NULL,
  FieldAlias      VARCHAR(200)   NULL,
  Add_FieldAlias  VARCHAR(200)   NULL,
  UseMethod       CHAR(1)        NULL,
  Operator        VARCHAR(20)    NULL,
  IsMustInput     INT            NULL DEFAULT 0,
  IsParameter     INT            NULL DEFAULT 0,
  IsCodeItem      INT            NULL DEFAULT 0,
  AssisAlias      VARCHAR(200)   NULL,
  DisplayStyle    VARCHAR(500)   NULL,
  Example         VARCHAR(500)   NULL,
  RoleId          VARCHAR(1000)  NULL,
  PrintCell       VARCHAR(100)   NULL,
  DisplayOrder    INT            NULL DEFAULT 0,
  PRIMARY KEY (Temp_Id, Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateActionDefine_sys (
  Temp_Id      INT           NOT NULL,
  Id           INT           NOT NULL,
  Action_Type  INT           NULL,
  Class        VARCHAR(255)  NULL,
  PRIMARY KEY (Temp_Id, Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateClassDefine_sys (
  Id         INT           NOT NULL,
  ParentId   INT           NOT NULL DEFAULT 0,
  Name       VARCHAR(200)  NULL,
  Hierarchy  VARCHAR(255)  NULL,
  AppId      VARCHAR(64)   NULL,
  PRIMARY KEY (Id),
  KEY IX_TemplateClassDefine_sys_Hierarchy (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateCompile_sys (
  Temp_Id     INT       NOT NULL,
  Permission  LONGTEXT  NULL,
  PRIMARY KEY (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE HtmlUnit_sys (
  Id            INT           NOT NULL,
  Class_Id      INT           NULL,
  UnitName      VARCHAR(200)  NULL,
  Type          INT           NULL,
  Content       LONGTEXT      NULL,
  IndexArea     LONGTEXT      NULL,
  TokenNumber   INT           NULL DEFAULT 0,
  Description   VARCHAR(500)  NULL,
  State         INT           NULL DEFAULT 0,
  ImportSource  VARCHAR(64)   NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ids 1..5 are the roots of the five HTML-unit types (seeded below); the template import skips them
-- (TemplateExpParser: Id<=5).
CREATE TABLE HtmlUnitClassDefine_sys (
  Id         INT           NOT NULL,
  ParentId   INT           NOT NULL DEFAULT 0,
  Name       VARCHAR(200)  NULL,
  Hierarchy  VARCHAR(255)  NULL,
  Type       VARCHAR(20)   NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IncludeUrlDefine_sys (
  Inc_Id     INT           NOT NULL,
  UrlName    VARCHAR(200)  NULL,
  ClassName  VARCHAR(100)  NULL,
  Url        VARCHAR(500)  NULL,
  PRIMARY KEY (Inc_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryListDefine_sys (
  Id               INT            NOT NULL,
  Class_Id         INT            NULL,
  ListName         VARCHAR(200)   NULL,
  PageSize         INT            NULL DEFAULT 0,
  IsShowTitleName  INT            NULL DEFAULT 0,
  IsShowSequence   INT            NULL DEFAULT 0,
  SortFields       VARCHAR(500)   NULL,
  Style            INT            NULL DEFAULT 0,
  StyleSheet       LONGTEXT       NULL,
  AttachHtml       LONGTEXT       NULL,
  Memo             VARCHAR(1000)  NULL,
  PaginationId     INT            NULL DEFAULT 0,
  ImportSource     VARCHAR(64)    NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryListClassDefine_sys (
  Id         INT           NOT NULL,
  ParentId   INT           NOT NULL DEFAULT 0,
  Name       VARCHAR(200)  NULL,
  Hierarchy  VARCHAR(255)  NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListItemDefine_sys (
  List_Id        INT            NOT NULL,
  ListFieldId    INT            NOT NULL,
  Field_Id       INT            NULL,
  FieldAlias     VARCHAR(200)   NULL,
  ColumnWidth    VARCHAR(20)    NULL,
  ListItemName   VARCHAR(200)   NULL,
  FormControl    INT            NULL DEFAULT 0,
  NoWrap         INT            NULL DEFAULT 0,
  ShowZeroValue  INT            NULL DEFAULT 0,
  Url            VARCHAR(1000)  NULL,
  LinkTarget     VARCHAR(100)   NULL,
  RoleId         VARCHAR(1000)  NULL,
  LinkRoleId     VARCHAR(1000)  NULL,
  StatMethod     INT            NULL DEFAULT 0,
  DisplayOrder   INT            NULL DEFAULT 0,
  PRIMARY KEY (List_Id, ListFieldId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListLinkItem_sys (
  List_Id        INT           NOT NULL,
  ListFieldId    INT           NOT NULL,
  LinkId         INT           NOT NULL,
  Field_Id       INT           NULL,
  FieldAlias     VARCHAR(200)  NULL,
  ListParamName  VARCHAR(100)  NULL,
  ParaType       INT           NULL DEFAULT 0,
  PRIMARY KEY (List_Id, ListFieldId, LinkId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListItemExpression_sys (
  List_Id            INT   NOT NULL,
  ListFieldId        INT   NOT NULL,
  Expression         TEXT  NULL,
  CompileExpression  TEXT  NULL,
  PRIMARY KEY (List_Id, ListFieldId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListTemplate_sys (
  Temp_Id  INT  NOT NULL,
  ListId   INT  NULL,
  PRIMARY KEY (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryAssisDefine_sys (
  Id           INT           NOT NULL,
  AssisName    VARCHAR(200)  NULL,
  Temp_Id      INT           NULL,
  Description  VARCHAR(500)  NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryAssisInput_sys (
  Id                INT  NOT NULL,
  SeqId             INT  NOT NULL,
  Temp_Id           INT  NULL,
  TemplateField_Id  INT  NULL,
  List_Id           INT  NULL,
  ListField_Id      INT  NULL,
  PRIMARY KEY (Id, SeqId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Field verification rules; the engine caches the whole table. ApplyFieldType -1 = all types.
CREATE TABLE FieldVerifyDefine_sys (
  Id              INT            NOT NULL,
  RuleName        VARCHAR(200)   NULL,
  RuleType        INT            NULL,
  ErrorAlertMsg   VARCHAR(500)   NULL,
  ApplyFieldType  INT            NULL DEFAULT -1,
  Expression      TEXT           NULL,
  ParameterList   VARCHAR(500)   NULL,
  Grammar         VARCHAR(1000)  NULL,
  IsSystemRule    INT            NOT NULL DEFAULT 0,
  ImportSource    VARCHAR(64)    NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The system rules the compiler names: rule 2 includes sinc/verifyscript.js (DynamicHeader), rule 10 is the
-- unique-value check "$10(o)" (TemplateDefineManager.createVerifyScripts).
INSERT INTO FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar,IsSystemRule) VALUES
 (2,'身份证号码',1,'',-1,'checkIdCard(v$value)','值','$(v)',1),
 (10,'唯一值',1,'',-1,'uniquecheck(o$object)','对象','$(o)',1);

CREATE TABLE RightMappingDefine_sys (
  Guid         VARCHAR(64)   NOT NULL,
  ItemId       VARCHAR(100)  NULL,
  RightBit     INT           NULL,
  MappingType  INT           NULL,
  MappingKey   VARCHAR(100)  NULL,
  MappingKey1  VARCHAR(100)  NULL,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Registry of the user data tables (created at run time by the mysql TableManager).
CREATE TABLE UserTableDefine_sys (
  Id            INT            NOT NULL,
  DbTableName   VARCHAR(100)   NULL,
  OldTableName  VARCHAR(100)   NULL,
  BusinessName  VARCHAR(200)   NULL,
  SqlStatement  TEXT           NULL,
  Memo          VARCHAR(1000)  NULL,
  Alias         VARCHAR(50)    NULL,
  TabType       INT            NULL DEFAULT 0,
  AppId         VARCHAR(64)    NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CheckString: 'addone' | 'guid' (key generation); IsSystemField 1 = part of the primary key;
-- State 1 = built into the database.
CREATE TABLE UserTableField_sys (
  Id             INT           NOT NULL,
  TableId        INT           NULL,
  FieldName      VARCHAR(100)  NULL,
  CnFieldName    VARCHAR(200)  NULL,
  FieldType      VARCHAR(50)   NULL,
  CheckString    VARCHAR(50)   NULL,
  IsSystemField  INT           NOT NULL DEFAULT 0,
  AddRule        VARCHAR(200)  NULL,
  FieldLength    INT           NULL DEFAULT 0,
  IsMayNull      INT           NOT NULL DEFAULT 1,
  CodeItem       VARCHAR(200)  NULL,
  DisplayOrder   INT           NULL DEFAULT 0,
  State          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (Id),
  KEY IX_UserTableField_sys_TableId (TableId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Default attachment storage (AppDataManager.storageTable); a template may name another table
-- with the same columns.
CREATE TABLE Attachment_User (
  Id           INT           NOT NULL,
  TableId      INT           NOT NULL,
  SeqId        INT           NOT NULL,
  FileName     VARCHAR(255)  NULL,
  Url          VARCHAR(500)  NULL,
  ContentType  VARCHAR(100)  NULL,
  FSize        INT           NULL,
  Redact       VARCHAR(50)   NULL,
  SubmitTime   DATETIME      NULL,
  Content      LONGBLOB      NULL,
  PRIMARY KEY (Id, TableId, SeqId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Common opinions; UserId NULL = shared entry, ProcessId 0 = any process.
CREATE TABLE OpinionDic_sys (
  Guid       VARCHAR(64)    NOT NULL,
  Content    VARCHAR(1000)  NULL,
  UserId     VARCHAR(50)    NULL,
  ProcessId  INT            NULL DEFAULT 0,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Serial numbers (EngineTools); rows are never inserted by the program.
CREATE TABLE Sequence_sys (
  Id            INT            NOT NULL,
  SerialNumber  VARCHAR(50)    NULL,
  Description   VARCHAR(2000)  NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Optional id sequences (SequenceManager); keys table, field, tclass, template, lclass, list,
-- htmlunit, hclass, assis. No row (or NextId<=0) means callers use max(Id)+1.
CREATE TABLE Form_Sequence (
  TableName  VARCHAR(50)  NOT NULL,
  NextId     INT          NULL,
  IsActive   INT          NULL,
  PRIMARY KEY (TableName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 3. Code (dictionary) tables
-- =============================================================================================

CREATE TABLE AssisInputRegister_sys (
  Alias           VARCHAR(50)   NOT NULL,
  TableName       VARCHAR(100)  NULL,
  ItemTableName   VARCHAR(100)  NULL,
  CnTableName     VARCHAR(200)  NULL,
  IsDeptRelative  INT           NOT NULL DEFAULT 0,
  Url             VARCHAR(500)  NULL,
  PRIMARY KEY (Alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CodeClassDefine_sys (
  Guid          VARCHAR(64)   NOT NULL,
  Alias         VARCHAR(50)   NULL,
  ClassName     VARCHAR(200)  NULL,
  DisplayOrder  INT           NULL DEFAULT 0,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Define table of the 'common' dictionary. CodeType > 10 means levelled codes (13 = 3 characters
-- per level).
CREATE TABLE CommonCodeDefine_sys (
  Id          INT           NOT NULL,
  CnName      VARCHAR(200)  NULL,
  CodeType    INT           NULL DEFAULT 0,
  Alias       VARCHAR(50)   NULL,
  MainAlias   VARCHAR(50)   NULL,
  XmlUrl      VARCHAR(500)  NULL,
  ModiStatus  INT           NULL DEFAULT 0,
  ClassGuid   VARCHAR(64)   NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Item table of the 'common' dictionary (name hard-coded in TemplateEngine and CodeManager).
CREATE TABLE CommonCodeItem_sys (
  Id        INT           NOT NULL,
  Code      VARCHAR(50)   NOT NULL,
  ItemName  VARCHAR(200)  NULL,
  ItemType  INT           NULL,
  PyName    VARCHAR(100)  NULL,
  PRIMARY KEY (Id, Code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Department-relative dictionary ('native'); CodeManager reads NativeCodeDefine_sys.Type.
CREATE TABLE NativeCodeDefine_sys (
  Id          INT           NOT NULL,
  CnName      VARCHAR(200)  NULL,
  CodeType    INT           NULL DEFAULT 0,
  Alias       VARCHAR(50)   NULL,
  MainAlias   VARCHAR(50)   NULL,
  XmlUrl      VARCHAR(500)  NULL,
  ModiStatus  INT           NULL DEFAULT 0,
  ClassGuid   VARCHAR(64)   NULL,
  Type        INT           NULL DEFAULT 1,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE NativeCodeItem_sys (
  Id        INT           NOT NULL,
  Code      VARCHAR(50)   NOT NULL,
  ItemName  VARCHAR(200)  NULL,
  ItemType  INT           NULL,
  PyName    VARCHAR(100)  NULL,
  DeptCode  VARCHAR(50)   NOT NULL DEFAULT '',
  PRIMARY KEY (Id, Code, DeptCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 4. Office documents, signatures, stamps
-- =============================================================================================

CREATE TABLE OfficeControl_sys (
  Guid              VARCHAR(64)   NOT NULL,
  PGuid             VARCHAR(64)   NULL,
  DocumentTitle     VARCHAR(200)  NULL,
  DocumentType      VARCHAR(20)   NULL,
  DocumentFileName  VARCHAR(255)  NULL,
  DocumentFileSize  INT           NULL,
  UserId            VARCHAR(50)   NULL,
  TagId             VARCHAR(200)  NULL,
  SubmitTime        DATETIME      NULL,
  FileStatus        CHAR(1)       NULL DEFAULT '0',
  PRIMARY KEY (Guid),
  KEY IX_OfficeControl_sys_PGuid (PGuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ElectronicStamp_sys (
  Guid         VARCHAR(64)   NOT NULL,
  StampName    VARCHAR(200)  NULL,
  Owner        VARCHAR(50)   NULL,
  Creator      VARCHAR(50)   NULL,
  SubmitTime   DATETIME      NULL,
  Status       INT           NULL DEFAULT 1,
  FileContent  LONGBLOB      NULL,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PictureSign_sys (
  Guid         VARCHAR(64)   NOT NULL,
  SignName     VARCHAR(200)  NULL,
  Owner        VARCHAR(50)   NULL,
  Creator      VARCHAR(50)   NULL,
  SubmitTime   DATETIME      NULL,
  Status       INT           NULL DEFAULT 1,
  FileContent  LONGBLOB      NULL,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ElecStampData_sys (
  Guid         VARCHAR(64)   NOT NULL,
  FileContent  LONGBLOB      NULL,
  Memo         VARCHAR(500)  NULL,
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 5. Web publishing
-- =============================================================================================

CREATE TABLE WebSiteDefine (
  Id                 INT           NOT NULL,
  FtpName            VARCHAR(100)  NULL,
  FtpAddress         VARCHAR(200)  NULL,
  FtpType            VARCHAR(20)   NULL,
  FtpPath            VARCHAR(255)  NULL,
  FtpUser            VARCHAR(50)   NULL,
  FtpPwd             VARCHAR(100)  NULL,
  TimeIssue          INT           NULL DEFAULT 0,
  AutoIssue          INT           NULL DEFAULT 0,
  HoureGap           INT           NULL DEFAULT 0,
  MinuteGap          INT           NULL DEFAULT 0,
  HomePageTemplate   VARCHAR(255)  NULL,
  HomePageFileName   VARCHAR(255)  NULL,
  HomePageImagePath  VARCHAR(255)  NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CONDITION is a reserved word in MySQL/MariaDB: the column keeps the name the code uses, quoted
-- here. SQL that names it unquoted (insert in net.bradevo.manager.mysql.PublishManager, update in
-- net.bradevo.manager.PublishManager) is a syntax error on this server; select * works.
CREATE TABLE PublishToolkitDefine (
  Id           INT            NOT NULL,
  ToolKitName  VARCHAR(200)   NULL,
  SiteId       INT            NULL,
  QueryUrl     VARCHAR(1000)  NULL,
  `Condition`  TEXT           NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 6. Tables of other systems read by optional components (workflow signing, copy-to, NDS lookup)
-- =============================================================================================

-- Workflow task instances (stand-in for the workflow engine's table; SignComponent reads
-- Id_, Name_, ActorId_ and Procinst_).
CREATE TABLE jbpm_taskinstance (
  Id_        BIGINT        NOT NULL,
  Name_      VARCHAR(255)  NULL,
  ActorId_   VARCHAR(255)  NULL,
  Procinst_  BIGINT        NULL,
  PRIMARY KEY (Id_),
  KEY IX_jbpm_taskinstance_Procinst_ (Procinst_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE jbpm_taskinstance_ext (
  Id_           BIGINT         NOT NULL,
  SignName_     VARCHAR(100)   NULL,
  SignTime_     DATETIME       NULL,
  SignContent_  TEXT           NULL,
  PRIMARY KEY (Id_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Jbpm_TaskSetting (
  TaskId_       BIGINT         NOT NULL,
  IsPermitSign  INT            NULL DEFAULT 0,
  SignObjects   VARCHAR(1000)  NULL,
  PRIMARY KEY (TaskId_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Copy-to records; IsRead 'Y'/'N'.
CREATE TABLE DataCopyto_user (
  Guid       VARCHAR(64)  NOT NULL,
  Recipient  VARCHAR(50)  NOT NULL,
  IsRead     CHAR(1)      NULL DEFAULT 'N',
  ReadTime   DATETIME     NULL,
  PRIMARY KEY (Guid, Recipient)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Directory names of information items (GetItemName).
CREATE TABLE t_info_nds_service_info (
  Info_Guid  VARCHAR(64)   NOT NULL,
  info_dn    VARCHAR(500)  NULL,
  PRIMARY KEY (Info_Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- =============================================================================================
-- 7. Seed rows
-- =============================================================================================

-- Root organisation (top levels get a 3-character Hierarchy).
INSERT INTO Organization (OrganizeId, ParentId, Name, Hierarchy, Type, Principal, LinkMan, Contact, Address, OrganLevel, Description)
VALUES (1, 0, '根组织', '001', 0, NULL, NULL, NULL, NULL, NULL, '系统根组织');

-- Super administrator: login `admin`, password `admin123`.
-- Password column = net.sylaria.util.StringTools.encoder("admin123", "admin"), i.e. the lower-case hex
-- SHA-256 of the UTF-8 bytes of loginId + password ("adminadmin123"). UserType -1 = super administrator.
INSERT INTO SystemUser (UserId, LoginId, Password, Name, Sex, OrganizeId, OrganizeFullName, Contact, UserType, Email,
                        OfficePhone, Mobile, ExpireDate, Creator, CreateTime, State, AdminRightBit, AdminRange,
                        Description, LastLoginTime, DisplayOrder)
VALUES (1, 'admin', '1eb1afa20dc454d6ef3b6dc6abcbd7dca7e519b698fdf073f4625ded09d74807', '超级管理员', 3, 1, '根组织', NULL, -1, NULL,
        NULL, NULL, NULL, 'admin', NOW(), 1, 0, '',
        '系统超级管理员', NULL, 0);

-- Administrator right bits (Type 1), as the admin actions check them (AdminRightBit & bit);
-- 2, 4, 16, 64 and 128 are the F_* constants of net.sylaria.common.I_SystemItem, 1 is the bit
-- UserManagerAction checks before an operator may create or change administrator users.
INSERT INTO SysItemDefine (Name, ResId, BitValue, Type, Icon1, Icon2, Description, DisplayOrder) VALUES
  ('管理员用户管理', 0,   1, 1, NULL, NULL, '新建、修改管理员用户，分配其管理权限和管理范围', 1),
  ('用户管理',       0,   2, 1, NULL, NULL, '用户的增加、修改、删除，导入数据表', 2),
  ('组织机构管理',   0,   4, 1, NULL, NULL, '组织机构的增加、修改、删除', 3),
  ('角色成员管理',   0,  16, 1, NULL, NULL, '组权限范围管理：为角色分配用户', 4),
  ('资源授权',       0,  64, 1, NULL, NULL, '设置权限的权限（仅授权权限）', 5),
  ('角色管理授权',   0, 128, 1, NULL, NULL, '分配角色的管理权限', 6);

-- The system role class (RoleManager.isSystemRoleClass refuses to delete it).
INSERT INTO RoleClassDefine (Id, ParentId, Name, Hierarchy, ResId) VALUES (1, 0, '系统角色分类', '001', NULL);

-- The root class of each HTML-unit type (HtmlUnit.getHtmlUnitTypeName): its Id is the type number, which
-- HtmlUnitAction and AssistantManagerAction read as "all units of the type"; user classes take Ids from 6.
INSERT INTO HtmlUnitClassDefine_sys (Id, ParentId, Name, Hierarchy, Type) VALUES
  (1, 0, '数据列表单元', '001', '1'),
  (2, 0, '分页样式', '002', '2'),
  (3, 0, '不定长数据编辑', '003', '3'),
  (4, 0, '栏目列表单元', '004', '4'),
  (5, 0, '工作流操作样式', '005', '5');

-- Dictionary registry: a common dictionary and a department-relative one.
INSERT INTO AssisInputRegister_sys (Alias, TableName, ItemTableName, CnTableName, IsDeptRelative, Url) VALUES
  ('common', 'CommonCodeDefine_sys', 'CommonCodeItem_sys', '公共代码', 0, NULL),
  ('native', 'NativeCodeDefine_sys', 'NativeCodeItem_sys', '部门代码', 1, NULL);

SET FOREIGN_KEY_CHECKS = 1;

-- =============================================================================================
-- 8. Stand-ins for outside programs (stubs/java). Not part of the product's own schema.
-- =============================================================================================

-- Stand-in workflow engine (net.gartania.stub.SimpleWorkFlow, a form's interfaceClass): a process
-- is its nodes and named transitions; its start node is the node no transition leads to, a node
-- without outgoing transitions ends it. Task instances go in jbpm_taskinstance (+ the columns below).
CREATE TABLE Stub_WfNode (
  Id     BIGINT        NOT NULL,
  Wf_Id  VARCHAR(50)   NOT NULL,
  Name   VARCHAR(100)  NOT NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Stub_WfTransition (
  FromNode  BIGINT        NOT NULL,
  Name      VARCHAR(100)  NOT NULL,
  ToNode    BIGINT        NOT NULL,
  PRIMARY KEY (FromNode, Name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Stub_WfInstance (
  Id           BIGINT        NOT NULL,
  Wf_Id        VARCHAR(50)   NOT NULL,
  Node         BIGINT        NOT NULL,
  Description  VARCHAR(500)  NULL,
  End_         DATETIME      NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE jbpm_taskinstance
  ADD COLUMN Task_   BIGINT    NULL,
  ADD COLUMN Create_ DATETIME  NULL,
  ADD COLUMN End_    DATETIME  NULL;

-- A sample process "sample": 起草 -送审核-> 审核 -同意-> 办结, 审核 -退回-> 起草.
INSERT INTO Stub_WfNode (Id, Wf_Id, Name) VALUES (1, 'sample', '起草'), (2, 'sample', '审核'), (3, 'sample', '办结');
INSERT INTO Stub_WfTransition (FromNode, Name, ToNode) VALUES (1, '送审核', 2), (2, '同意', 3), (2, '退回', 1);

-- Stand-in message systems (net.gartania.stub.MessageRecorder, a MessageComponent's
-- messageFactory): each message it is asked to send, one row per recipient and way
-- (SendType 1 SMS, 2 mail, 3 system message).
CREATE TABLE Stub_SentMessage (
  Id         BIGINT         NOT NULL AUTO_INCREMENT,
  SendType   VARCHAR(10)    NULL,
  Sender     VARCHAR(50)    NULL,
  Recipient  VARCHAR(100)   NULL,
  Content    VARCHAR(4000)  NULL,
  Url        VARCHAR(500)   NULL,
  Target     VARCHAR(200)   NULL,
  MsgType    INT            NULL,
  SendTime   DATETIME       NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
