-- Schema of the catalog that CatalogServlet shows and changes.
CREATE DATABASE IF NOT EXISTS situatie_scolara_4c4;
USE situatie_scolara_4c4;

CREATE TABLE IF NOT EXISTS catalog (
	numar_matricol VARCHAR(20) NOT NULL PRIMARY KEY,
	nume VARCHAR(50),
	prenume VARCHAR(50),
	grupa VARCHAR(10),
	management INT,
	proiect INT,
	pregatire_proiect_diploma INT,
	sisteme_de_prelucrare_grafica INT,
	inteligenta_artificiala INT,
	interactiunea_om_calculator INT,
	aplicatii_integrate_pentru_intreprinderi INT,
	denumire_disciplina1_optional VARCHAR(100),
	disciplina1_optional INT,
	invatare_automata INT,
	sisteme_cad_case INT,
	denumire_disciplina2_optional VARCHAR(100),
	disciplina2_optional INT
);
