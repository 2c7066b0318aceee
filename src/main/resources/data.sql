-- Template model 626, from which /api/modelenin builds its models: one input variable for each line
-- that EninMappingToTemplate maps. Runs at every start and adds only what is missing.
INSERT INTO model (id, name, start_year, nb_historical_period, nb_projection_period, company, company_number, currency,
                   simple_model, locked, includeytd, key_output1id, key_output1period, key_output2id, key_output2period,
                   key_param1id, key_param1period, key_param2id, key_param2period, key_param3id, key_param3period,
                   key_param4id, key_param4period)
VALUES (626, 'Enin template', 2024, 3, 10, 'Template', '', 'NOKk', '', false, false, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0)
ON CONFLICT (id) DO NOTHING;

SELECT setval('model_id_seq', GREATEST(626, (SELECT max(id) FROM model)));

INSERT INTO area (area_name, area_description, area_order, attached_model_id)
SELECT a.name, a.name, a.area_order, 626
FROM (VALUES ('Income statement', 0), ('Balance sheet', 1)) AS a(name, area_order)
WHERE NOT EXISTS (SELECT 1 FROM area WHERE attached_model_id = 626 AND area_name = a.name);

INSERT INTO sub_area (sub_area_name, sub_area_description, sub_area_order, modelled_at_segment, attached_area_id)
SELECT s.name, s.name, s.sub_area_order, false, area.id
FROM (VALUES ('Profit and loss', 0, 'Income statement'), ('Assets', 0, 'Balance sheet'),
             ('Equity and liabilities', 1, 'Balance sheet')) AS s(name, sub_area_order, area_name)
JOIN area ON area.attached_model_id = 626 AND area.area_name = s.area_name
WHERE NOT EXISTS (SELECT 1 FROM sub_area WHERE attached_area_id = area.id AND sub_area_name = s.name);

INSERT INTO variable (variable_name, variable_description, variable_type, variable_format, variable_formula,
                      evaluated_variable_formula, variable_depth, variable_apply_to_historicals, variable_order,
                      attached_model_id, variable_area_id, variable_sub_area_id)
SELECT v.name, v.name, 'input', 'monetary', '', '0', 0, false, v.variable_order, 626, sub_area.attached_area_id, sub_area.id
FROM (VALUES ('Revenue', 1, 'Profit and loss'), ('Other revenue', 2, 'Profit and loss'), ('COGS', 3, 'Profit and loss'),
             ('Personnel expenses', 4, 'Profit and loss'), ('Other operating expenses', 5, 'Profit and loss'),
             ('Depreciation', 6, 'Profit and loss'), ('Financial income', 7, 'Profit and loss'),
             ('Financial expenses', 8, 'Profit and loss'), ('Tax expense', 9, 'Profit and loss'),
             ('Intangible assets', 10, 'Assets'), ('Deferred tax assets', 11, 'Assets'), ('Goodwill', 12, 'Assets'),
             ('Tangible assets', 13, 'Assets'), ('Financial assets', 14, 'Assets'), ('Inventory', 15, 'Assets'),
             ('Accounts receivables', 16, 'Assets'), ('Other receivables', 17, 'Assets'),
             ('Short term investments', 18, 'Assets'), ('Cash and cash equivalents', 19, 'Assets'),
             ('Other current assets', 20, 'Assets'), ('Equity', 21, 'Equity and liabilities'),
             ('Pension liabilities', 22, 'Equity and liabilities'), ('Long term debt', 23, 'Equity and liabilities'),
             ('Accounts payables', 24, 'Equity and liabilities'), ('Taxes payable', 25, 'Equity and liabilities'),
             ('Dividend payable', 26, 'Equity and liabilities'), ('Deferred tax liabilities', 27, 'Equity and liabilities'),
             ('Short term debt', 28, 'Equity and liabilities'),
             ('Other current liabilities', 29, 'Equity and liabilities')) AS v(name, variable_order, sub_area_name)
JOIN sub_area ON sub_area.sub_area_name = v.sub_area_name
JOIN area ON area.id = sub_area.attached_area_id AND area.attached_model_id = 626
WHERE NOT EXISTS (SELECT 1 FROM variable WHERE attached_model_id = 626 AND variable_name = v.name);
