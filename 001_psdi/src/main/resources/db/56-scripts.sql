-- After the tables of 50-purchasing.sql: their columns that the class scripts of psdi/script/en read and write
-- (V7612_28: a balance's next count date, its count date plus its inventory's cycle count frequency in days)
alter table inventory add column if not exists ccf integer default 0;
alter table invbalances add column if not exists nextphycntdate timestamp;
