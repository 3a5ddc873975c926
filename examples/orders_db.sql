-- Database tables that examples/orders_form.idm refers to, with a few rows.
-- customer 1 has all its orders paid; customer 2 has one pending order; customer 3 has none.
CREATE TABLE customers (
  id           INTEGER     NOT NULL,
  name         VARCHAR(40) NOT NULL,
  credit_limit INTEGER     NOT NULL,
  segment      VARCHAR(10),
  CONSTRAINT pk_customers PRIMARY KEY (id)
);
CREATE TABLE orders (
  id          INTEGER     NOT NULL,
  customer_id INTEGER     NOT NULL,
  amount      INTEGER     NOT NULL,
  state       VARCHAR(10) NOT NULL,
  CONSTRAINT pk_orders PRIMARY KEY (id),
  CONSTRAINT fk_orders_customers FOREIGN KEY (customer_id) REFERENCES customers (id)
);
INSERT INTO customers VALUES (1, 'Ann', 500, NULL);
INSERT INTO customers VALUES (2, 'Bob', 0, NULL);
INSERT INTO customers VALUES (3, 'Carl', 100, NULL);
INSERT INTO orders VALUES (1, 1, 30, 'paid');
INSERT INTO orders VALUES (2, 1, 20, 'paid');
INSERT INTO orders VALUES (3, 2, 50, 'pending');
